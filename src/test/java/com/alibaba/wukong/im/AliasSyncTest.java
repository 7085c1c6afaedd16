/*
 * Checks how UserService handles aliases against the ImServer that ImTestSupport launches. An
 * alias set through the service is stored on the server and comes back as a sync item. Aliases set
 * elsewhere reach the client either by fetching all or through pushed sync packages. setUp
 * launches a new server and takes UserService from IMEngine before each test, so each test signs
 * in its own account. The second test depends on the sync service refusing a package whose seq
 * skips ahead and fetching the missing range instead.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.im.base.IMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.im.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AliasSyncTest {
    private ImServer server;
    private UserService users;

    @Before
    public void setUp() throws Exception {
        server = ImTestSupport.launch();
        users = IMEngine.getIMService(UserService.class);
    }

    @Test
    public void aliasIsUpdatedAndFetchedBack() throws Exception {
        server.account(2202).profile("bob", null);
        assertEquals("ok", ImTestSupport.login(2201, "s2201"));
        Result<User> updated = new Result<User>();
        users.updateAlias(updated, 2202, "Bobby");
        // The Result passed to updateAlias carries the updated User, so the alias is read back
        // from the service's own answer before the server side is checked.
        assertEquals("Bobby", updated.await().data.alias());
        assertEquals("Bobby", server.account(2201).alias(2202));
        // the change comes back as sync item 1 (for other devices); applied before going on
        ImTestSupport.waitFor(() -> IMService.getInstance().getSyncService().getSyncInfo().seq == 1);

        // set on another device, not pushed here: fetching all brings it
        server.setAlias(2201, 2203, "Cee", false);
        Result<List<User>> all = new Result<List<User>>();
        users.fetchUserAllAlias(all);
        // Exactly one alias is expected: 2203's, since 2202's alias belongs to another test and
        // each test has a new server.
        assertEquals(1, all.await().data.size());
        assertEquals("Cee", all.data.get(0).alias());
    }

    @Test
    public void pushedAliasPackagesApplyInSeqOrderAndAGapIsFetched() throws Exception {
        assertEquals("ok", ImTestSupport.login(2211, "s2211"));
        UserCache cache = IMService.getInstance().getUserCache();
        // the push of seq 1 is lost: seq 2 arrives out of order and is refused, the gap is fetched
        server.setAlias(2211, 2212, "first", false);
        // The true flag sends this change as a push, while the previous one was only stored. The
        // client has seen no item yet, so this package at seq 2 skips seq 1.
        ImServer.Ack gap = server.setAlias(2211, 2213, "second", true);
        ImTestSupport.waitFor(() -> gap.result() != null);
        assertEquals("seq out of sync", gap.result());
        // ackedSeq reaching 2 shows the gap fetch covered both items, so both aliases are in the
        // cache before the asserts below.
        ImTestSupport.waitFor(() -> server.account(2211).ackedSeq() == 2);
        assertEquals("first", cache.getUser(2212).alias());
        assertEquals("second", cache.getUser(2213).alias());

        // later packages are not stuck behind the gap
        ImServer.Ack next = server.setAlias(2211, 2212, "third", true);
        ImTestSupport.waitFor(() -> "ok".equals(next.result()));
        assertEquals("third", cache.getUser(2212).alias());
        // 2214 was never given an alias in this test, so neither the gap fetch nor the later push
        // puts it in the cache.
        assertNull(cache.getUser(2214));
    }
}
