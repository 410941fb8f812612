/*
 * Drives the contact screen, opened from the home drawer, by typing into the message field,
 * tapping submit, and then checking which of the form, progress and response views show and what
 * the server recorded. An empty message is refused on the device with a toast before any request.
 * A blank message is sent but stores nothing. Sending under a different G.key fails with an error
 * toast. In the last two cases the form stays on screen.
 */
package com.ixlator.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.activities.ContactActivity;
import com.ixlator.android.activities.MainActivity;
import com.ixlator.android.utilities.G;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactTest extends AppTest {

    /**
     * The intent that home() starts is consumed first, so follow() then picks up the
     * ContactActivity started by the tap on drawer row 2, the contact entry in the drawer order
     * HomeTest checks.
     */
    private ContactActivity contact() {
        MainActivity main = home();
        started();
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        return follow(ContactActivity.class);
    }

    private void send(ContactActivity contact, String message) {
        ((EditText) contact.findViewById(R.id.message)).setText(message);
        contact.findViewById(R.id.submit).performClick();
    }

    @Test
    public void theMessageIsSentAndTheAnswerReplacesTheForm() {
        ContactActivity contact = contact();
        assertEquals("021-44556677", ((TextView) contact.findViewById(R.id.phone)).getText().toString());
        // The website link starts a VIEW intent, and only its action is checked.
        contact.findViewById(R.id.website).performClick();
        Intent site = started();
        assertEquals(Intent.ACTION_VIEW, site.getAction());

        send(contact, "سلام");
        // The answer arrives asynchronously, so the test waits for the response view before
        // checking that the form and progress are hidden.
        waitUntil(() -> contact.findViewById(R.id.response).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contact.findViewById(R.id.form).getVisibility());
        assertEquals(View.GONE, contact.findViewById(R.id.progress).getVisibility());
        // The name is never typed into this form, so it reaches the server from outside the form.
        assertEquals("سلام", server.messages.get(0).get("body"));
        assertEquals("Ali", server.messages.get(0).get("name"));
    }

    @Test
    public void anEmptyRejectedOrFailedMessageLeavesTheForm() {
        ContactActivity contact = contact();
        send(contact, "");
        assertEquals("پر کردن تمامی فیلدهای الزامی است", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, contact.findViewById(R.id.progress).getVisibility());

        // A single space gets past the device's empty check, so progress shows, but the server
        // stores nothing and the form comes back once progress hides.
        send(contact, " ");
        assertEquals(View.VISIBLE, contact.findViewById(R.id.progress).getVisibility());
        waitUntil(() -> contact.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, contact.findViewById(R.id.form).getVisibility());
        assertTrue(server.messages.isEmpty());

        // G.key is global state read by the request, so it is restored in finally; otherwise a
        // failed wait would leave the wrong key for every later test.
        String key = G.key;
        G.key = "another-key";
        try {
            send(contact, "سلام");
            waitUntil(() -> contact.findViewById(R.id.progress).getVisibility() == View.GONE);
        } finally {
            G.key = key;
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        assertEquals(View.VISIBLE, contact.findViewById(R.id.form).getVisibility());
    }
}
