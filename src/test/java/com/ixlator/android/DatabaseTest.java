/*
 * Exercises the Database helper directly under Robolectric: a single user that is added, updated,
 * read back and removed, and alerts looked up by id.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixlator.android.structure.Alert;
import com.ixlator.android.structure.User;
import com.ixlator.android.utilities.Database;
import com.ixlator.android.utilities.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void theUserIsStoredUpdatedAndRemoved() {
        // A fresh Database writes, while G.db reads, so both must see the same stored rows.
        Database db = new Database(G.context);
        assertNull(db.getUser());
        User user = new User();
        user.id = 7;
        user.token = "t";
        db.addUser(user);
        user.products_filter_guide = 1;
        db.updateUser(user);
        assertEquals(1, G.db.getUser().products_filter_guide);
        assertEquals("t", G.db.getUser().token);
        db.removeUser();
        assertNull(G.db.getUser());
    }

    @Test
    public void anAlertIsFoundByIdAndCanBeStoredTwice() {
        Alert alert = new Alert();
        alert.id = 3;
        alert.title = "a";
        // Adding the same id twice must not throw, and the later title replaces the earlier one;
        // an unknown id gives null.
        G.db.addAlert(alert);
        alert.title = "b";
        G.db.addAlert(alert);
        assertEquals("b", G.db.getAlert(3).title);
        assertNull(G.db.getAlert(4));
    }
}
