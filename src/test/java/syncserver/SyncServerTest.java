package syncserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vellavel.abcbacore.protobuf.Protos;

import org.junit.Test;

/** The replacement server's rules: result codes, versions and the patch it answers. */
public class SyncServerTest
{
    private final SyncServer _server = new SyncServer();

    private Protos.Response send(String kind, String registrationId, Protos.Patch patch)
    {
        Protos.Request.Builder request = Protos.Request.newBuilder().setAccountMostSignificantBits(7).setAccountLeastSignificantBits(9)
                .setRegistrationId(registrationId);
        if (patch != null)
            request.setPatch(patch);
        return _server.answer(kind, request.build().toByteArray());
    }

    private static Protos.Patch friends(int from, String user, Protos.Friend... friends)
    {
        Protos.Patch.Builder patch = Protos.Patch.newBuilder().setFromVersion(from).addUsers(user);
        for (Protos.Friend friend : friends)
            patch.addFriend(friend);
        return patch.build();
    }

    private static Protos.Friend friend(long id, String name)
    {
        Protos.Friend.Builder friend = Protos.Friend.newBuilder().setIdMostSignificantBits(id).setIdLeastSignificantBits(id);
        return name == null ? friend.build() : friend.setName(name).build();
    }

    @Test
    public void answersEachResultCode()
    {
        assertEquals(Protos.Response.Result.R_ACCOUNT_NOT_FOUND, send("update", "a", friends(0, "A")).getResult());
        assertEquals(Protos.Response.Result.R_OK, send("create", "a", friends(0, "A", friend(1, "Bob"))).getResult());
        assertEquals(Protos.Response.Result.R_ACCOUNT_EXISTING, send("create", "b", friends(0, "B")).getResult());
        assertEquals(Protos.Response.Result.R_DECODING_ERROR, _server.answer("update", new byte[] { (byte) 0xff, 1 }).getResult());
        assertEquals(Protos.Response.Result.R_DECODING_ERROR, _server.answer("update", new byte[0]).getResult());
        assertEquals(Protos.Response.Result.R_SERVER_ERROR, send("rename", "a", null).getResult());
        assertEquals(Protos.Response.Result.R_OK, send("delete", "a", null).getResult());
        assertEquals(Protos.Response.Result.R_ACCOUNT_NOT_FOUND, send("version", "a", null).getResult());
    }

    @Test
    public void updateWritesANewVersionAndAnswersTheOthersChangesSinceTheClientsVersion()
    {
        send("create", "a", friends(0, "A", friend(1, "Bob"), friend(2, "Eve")));
        assertEquals(1, send("download", "b", null).getPatch().getToVersion());

        Protos.Response fromA = send("update", "a", friends(1, "A", friend(2, null)));
        assertEquals(2, fromA.getPatch().getToVersion());
        assertEquals(0, fromA.getPatch().getFriendCount());
        assertEquals("b", _server.takePushes().get(0).registrationId);

        Protos.Response fromB = send("update", "b", friends(1, "B", friend(1, "Robert")));
        assertEquals(3, fromB.getPatch().getToVersion());
        assertEquals(friend(2, null), fromB.getPatch().getFriend(0));
        assertEquals("A", fromB.getPatch().getUsers(0));
        assertEquals(1, fromB.getPatch().getFriendCount());

        assertEquals(3, send("update", "a", friends(3, "A")).getVersion());
        _server.takePushes();
        send("unsubscribe", "b", null);
        send("update", "a", friends(3, "A", friend(3, "Zoe")));
        assertTrue(_server.takePushes().isEmpty());
        assertEquals(4, send("version", "a", null).getVersion());
    }

    @Test
    public void refundPreferencesGoAsTheWholeSetSinceTheClientReplacesItsOwn()
    {
        send("create", "a", friends(0, "A"));
        send("update", "a", Protos.Patch.newBuilder().setFromVersion(1).setRefundPreferences(Protos.RefundPreferences.newBuilder()
                .addRefundPreference(Protos.RefundPreference.newBuilder().setFromFriendMostSignificantBits(1).setPriority(1))).build());
        Protos.Response fromB = send("update", "b", Protos.Patch.newBuilder().setFromVersion(2).setRefundPreferences(Protos.RefundPreferences.newBuilder()
                .addRefundPreference(Protos.RefundPreference.newBuilder().setFromFriendMostSignificantBits(2).setPriority(1))).build());
        assertFalse(fromB.getPatch().hasRefundPreferences());
        assertEquals(2, send("update", "a", friends(2, "A")).getPatch().getRefundPreferences().getRefundPreferenceCount());
    }
}
