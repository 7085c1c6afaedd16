/*
 * Tests UserService against the test server: fetching users by open id or mobile number, how
 * UserConverter handles models with and without a tag, and updates to the signed-in user's own
 * profile. The server, the engine and the service are prepared again before each test. Profiles
 * are set on server accounts before login, and results are checked against both the local user
 * cache and the server's stored profile.
 */
package com.alibaba.wukong.im;

import com.alibaba.wukong.im.ImTestSupport.Result;
import com.alibaba.wukong.im.base.IMService;
import com.alibaba.wukong.idl.im.models.MemberRoleModel;
import com.alibaba.wukong.idl.im.models.OpenIdExModel;
import com.alibaba.wukong.idl.user.models.ProfileModel;
import com.alibaba.wukong.im.user.UserConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {
    private ImServer server;
    private UserService users;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the user service is obtained from the engine.
        server = ImTestSupport.launch();
        IMEngine.setUserAvailable(true);
        users = IMEngine.getIMService(UserService.class);
    }

    @Test
    public void usersComeFromTheServerByOpenIdAndMobileIntoTheLocalTable() throws Exception {
        server.account(2102).profile("bob", "13800002102");
        server.account(2103).profile("carol", "13800002103");
        assertEquals("ok", ImTestSupport.login(2101, "s2101"));

        Result<User> one = new Result<User>();
        users.getUser(one, 2102L);
        assertEquals("bob", one.await().data.nickname());
        // Fetching a user also puts it in the local user cache.
        assertEquals("bob", IMService.getInstance().getUserCache().getUser(2102).nickname());

        Result<List<User>> many = new Result<List<User>>();
        users.listUsers(many, Arrays.asList(2102L, 2103L));
        assertEquals(2, many.await().data.size());

        Result<User> byMobile = new Result<User>();
        users.getUser(byMobile, "13800002103");
        assertEquals(2103L, byMobile.await().data.openId());

        Result<List<User>> byMobiles = new Result<List<User>>();
        // Two results are expected, although only the first number has a profile set up in this
        // test.
        users.listUsers(byMobiles, Arrays.asList("13800002102", "13800002199"), true);
        assertEquals(2, byMobiles.await().data.size());
    }

    @Test
    public void modelsWithoutATagStillResolveCachedUsersAndFetchStaleOnes() throws Exception {
        server.account(2106).profile("dave", "13800002106");
        server.account(2107).profile("erin", "13800002107");
        assertEquals("ok", ImTestSupport.login(2105, "s2105"));
        Result<User> cached = new Result<User>();
        users.getUser(cached, 2106L);
        // Fetching 2106 first puts it in the cache before the converter runs.
        assertEquals("ok", cached.await().outcome);
        UserConverter converter = new UserConverter() {
            {
                mIMContext = IMService.getInstance().getIMContext();
            }
        };

        // 2106 comes without a tag and is already cached. 2107 carries a tag and is not cached, so
        // it must be fetched, and the wait sees it arrive in the cache.
        converter.updateUsers(Arrays.asList(openIdEx(2106, null), openIdEx(2107, 1L)));
        ImTestSupport.waitFor(() -> IMService.getInstance().getUserCache().getUser(2107) != null);

        MemberRoleModel master = new MemberRoleModel();
        master.openIdEx = openIdEx(2106, null);
        master.role = 1;
        Result<List<Member>> members = new Result<List<Member>>();
        // The member model has no tag, yet it still resolves to the cached user 2106 with its
        // nickname.
        converter.getMembers(Arrays.asList(master), members);
        assertEquals("dave", members.await().data.get(0).user().nickname());
    }

    private static OpenIdExModel openIdEx(long openId, Long tag) {
        OpenIdExModel model = new OpenIdExModel();
        model.openId = openId;
        model.tag = tag;
        return model;
    }

    @Test
    public void ownProfileUpdatesReachTheServerAndTheListeners() throws Exception {
        assertEquals("ok", ImTestSupport.login(2104, "s2104"));
        Result<User> own = new Result<User>();
        users.getUser(own, 2104L);
        assertEquals("ok", own.await().outcome);
        final List<User> changed = new CopyOnWriteArrayList<User>();
        UserListener listener = new UserListener() {
            @Override
            public void onAdded(List<User> list) {
            }

            @Override
            public void onChanged(List<User> list) {
                changed.addAll(list);
            }

            @Override
            public void onAliasChanged(List<User> list) {
            }
        };
        // a listener that removes itself when called leaves the later ones notified
        users.addUserListener(new UserListener() {
            @Override
            public void onAdded(List<User> list) {
            }

            @Override
            public void onChanged(List<User> list) {
                users.removeUserListener(this);
            }

            @Override
            public void onAliasChanged(List<User> list) {
            }
        });
        users.addUserListener(listener);
        Result<Void> nick = new Result<Void>();
        users.updateNickname(nick, "dora");
        assertEquals("ok", nick.await().outcome);
        ImTestSupport.waitFor(() -> !changed.isEmpty());
        Result<Void> avatar = new Result<Void>();
        users.updateAvatar(avatar, "http://127.0.0.1/a.png");
        assertEquals("ok", avatar.await().outcome);
        Result<Void> ext = new Result<Void>();
        users.updateExtension(ext, "k", "v");
        assertEquals("ok", ext.await().outcome);
        Result<Void> profile = new Result<Void>();
        users.updateProfile(profile, User.Gender.FEMALE, null, null, "note", "Hangzhou");
        assertEquals("ok", profile.await().outcome);

        ProfileModel p = server.account(2104).profile();
        assertEquals("dora", p.nick);
        assertEquals("http://127.0.0.1/a.png", p.avatar);
        // The extension is stored as text on the server, so the test checks only that the quoted
        // key appears in it.
        assertTrue(p.extension.contains("\"k\""));
        assertEquals("note", p.remark);
        assertEquals(Integer.valueOf(User.Gender.FEMALE.typeValue()), p.gender);
        ImTestSupport.waitFor(() -> !changed.isEmpty());

        // From here on the listener is removed, so the remark and name changes below must not
        // reach it.
        users.removeUserListener(listener);
        changed.clear();
        Result<Void> remark = new Result<Void>();
        users.updateRemark(remark, "later");
        assertEquals("ok", remark.await().outcome);
        Result<Void> both = new Result<Void>();
        users.updateNickAndAvatar(both, "dora2", "http://127.0.0.1/b.png");
        assertEquals("ok", both.await().outcome);
        p = server.account(2104).profile();
        assertEquals("later", p.remark);
        assertEquals("dora2", p.nick);
        assertEquals("http://127.0.0.1/b.png", p.avatar);
        assertTrue(changed.isEmpty());
    }
}
