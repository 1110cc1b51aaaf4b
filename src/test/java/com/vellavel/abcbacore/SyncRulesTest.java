/*
 * Tests the client's sync rules under Robolectric. The first test builds a patch from a stored
 * account and checks that only friends changed since the sync version go into it. It then applies
 * a server patch that removes that friend and checks that the account's version follows the patch.
 * The second test runs a local SyncServer and primes its answer to "create" with the account's own
 * id. It then shares the account through the UI. The server address reaches the app through the
 * abcba.server property, which is set before the app starts and cleared in finally.
 */
package com.vellavel.abcbacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.protobuf.Protos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syncserver.SyncServer;

/** The client's sync rules: the patch it builds and applies, versions, and the answers it handles. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest
{
    @Test
    public void patchCarriesOnlyWhatChangedSinceTheSyncVersionAndParsingAlignsVersions()
    {
        AppRunner.start();
        Account account = SyncJobsTest.storeAccount("Trip");
        account.setSynchronized(true);
        account.updateSyncVersion(5);
        // Right after the version is set, nothing counts as changed, so the patch carries no
        // friend.
        assertEquals(0, account.buildPatch().getFriendCount());

        Friend bob = account.getFriends().getList().get(0);
        bob.setName("Robert");
        // Marks Bob as changed so that the next patch carries him; the assertions below expect his
        // whole record, email and mobile included, not only the renamed field.
        bob.setDataUpdated();
        Protos.Patch patch = account.buildPatch();
        // fromVersion is the sync version set above, 5, so the server can tell which state the
        // changes start from.
        assertEquals(5, patch.getFromVersion());
        assertEquals("Robert", patch.getFriend(0).getName());
        assertEquals("bob@example.com", patch.getFriend(0).getEmail());
        assertEquals("+33600000001", patch.getFriend(0).getMobile());
        assertFalse(patch.hasAccount());

        // A friend message holding only the two halves of Bob's id and no other field; parsing it
        // is expected to delete Bob.
        Protos.Friend removed = Protos.Friend.newBuilder().setIdMostSignificantBits(bob.getId().getMostSignificantBits())
                .setIdLeastSignificantBits(bob.getId().getLeastSignificantBits()).build();
        // The patch starts at 5, the account's current version, and moves it to 8.
        assertTrue(account.parsePatch(Protos.Patch.newBuilder().setFromVersion(5).setToVersion(8).addFriend(removed).build()));
        // Parsed changes are saved before the list is read back.
        account.getData().saveToDb();
        assertEquals(0, account.getFriends().getList().size());
        // The version becomes the patch's toVersion, 8, and no update is left pending.
        assertEquals(8, account.getSyncVersion());
        assertFalse(account.needsUpdate());
    }

    @Test
    public void sharingAnAccountTheServerAlreadyHasMarksItSynchronizedForAnUpdate() throws Exception
    {
        SyncServer server = new SyncServer();
        server.start(0);
        System.setProperty("abcba.server", server.getAddress());
        try {
            Account account = SyncJobsTest.storeAccount("Trip");
            // Primes the server's reply to a "create" request with the account's id, so the server
            // appears to hold this account already.
            server.answer("create", Protos.Request.newBuilder().setAccountMostSignificantBits(account.getId().getMostSignificantBits())
                    .setAccountLeastSignificantBits(account.getId().getLeastSignificantBits()).build().toByteArray());
            // The app starts only after the property is set, so it talks to this server.
            ActAccountList list = AppRunner.start();
            AppRunner.item(list.getWindow().getDecorView(), "Trip").performLongClick();
            AppRunner.tap(null, list.getString(R.string.buttonShareAccount));
            ActShareAccount share = AppRunner.next(list);
            ((CheckBox) share.findViewById(R.id.checkShare)).setChecked(true);
            share.findViewById(R.id.imageConfirm).performClick();
            AppRunner.waitUntil(share::isFinishing);
            // Sharing finishes the screen without opening another activity.
            assertEquals(null, shadowOf(share).getNextStartedActivity());
            assertTrue(account.isSynchronized() && account.needsUpdate());
        }
        finally {
            // Clearing the property keeps later tests from reaching this server after it stops.
            System.clearProperty("abcba.server");
            server.stop();
        }
    }
}
