/*
 * Starts a CheckIMRegisterThread for an IM open id and reads the first message it posts to a
 * main-looper handler, which must have what 1 and a CheckIMResult in obj. An account the forum
 * server knows is reported as registered. An unknown account gives a successful check that reports
 * it as not registered.
 */
package com.dorlafen.server_interface;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.forum.ForumServer;

import static com.dorlafen.ForumTestSupport.startForum;
import static com.dorlafen.ForumTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CheckIMRegisterThreadTest {
	private ForumServer mserver;

	@Before
	public void setUp() throws Exception {
		mserver = startForum();
	}

	@After
	public void tearDown() {
		mserver.stop();
	}

	private CheckIMRegisterThread.CheckIMResult check(String openId) throws Exception {
		final List<Message> answers = new ArrayList<Message>();
		new CheckIMRegisterThread(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain makes a copy, because the looper recycles the handled message
				// after handleMessage returns.
				answers.add(Message.obtain(msg));
			}
		}, openId).start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !answers.isEmpty();
			}
		});
		assertEquals(1, answers.get(0).what);
		return (CheckIMRegisterThread.CheckIMResult) answers.get(0).obj;
	}

	@Test
	public void answersWhetherTheIMAccountIsRegistered() throws Exception {
		assertTrue(check("2002").isRegister);
		// Asserting isOK true alongside isRegister false separates a failed check from an account
		// that simply is not registered.
		CheckIMRegisterThread.CheckIMResult unknown = check("9999");
		assertTrue(unknown.isOK);
		assertFalse(unknown.isRegister);
	}
}
