/*
 * Two flows meet in publish: either a fixed forum from the intent extras, or one chosen in a
 * spinner that loadForums fills from the forums api in the background. The spinner's labels and
 * the parallel mforumIds list are filled together, so a selected position indexes the matching id.
 * The post is sent with the stored security key on another thread. published then handles the
 * answer on the UI thread and re-enables the button, so a failed post can be retried.
 */
package com.dorlafen.user_post;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlafen.R;
import com.dorlafen.common_ui.CommonMenuBar;
import com.dorlafen.common_ui.UTActivity;
import com.dorlafen.common_utils.GlobalConfigure;
import com.dorlafen.server_interface.ForumRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Writes a post. The forum comes from the page_id/page_name extras, or else the user picks one
 * of the site's forums. Publishing closes the screen with RESULT_OK.
 */
public class PostActivity extends UTActivity {
	public static final String PARAM_PAGEID = "page_id";
	public static final String PARAM_PAGENAME = "page_name";

	/**
	 * Non-null only when the caller passed page_id. In that case the spinner is hidden and never
	 * consulted.
	 */
	private String mforumId;
	/**
	 * Holds ids in the same order as mforumAdapter's labels. Both must be appended together, or a
	 * spinner position would point at the wrong forum.
	 */
	private ArrayList<String> mforumIds = new ArrayList<String>();
	private ArrayAdapter<String> mforumAdapter;
	private Spinner mforumSP;
	private EditText mtitleET;
	private EditText mcontentET;
	private Button mpublishBn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_page);

		this.mforumId = getIntent().getStringExtra(PARAM_PAGEID);
		TextView forumTV = (TextView) findViewById(R.id.forum_textView);
		forumTV.setTypeface(this.mtf);
		this.mforumSP = (Spinner) findViewById(R.id.forum_spinner);
		if (this.mforumId != null) {
			// With a fixed forum the spinner is hidden and loadForums never runs, so mforumAdapter
			// stays null.
			forumTV.setText(getString(R.string.post_forum) + ": " + getIntent().getStringExtra(PARAM_PAGENAME));
			this.mforumSP.setVisibility(View.GONE);
		} else {
			forumTV.setText(R.string.post_forum);
			this.mforumAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			this.mforumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.mforumSP.setAdapter(this.mforumAdapter);
			loadForums();
		}
		this.mtitleET = (EditText) findViewById(R.id.title_editText);
		this.mcontentET = (EditText) findViewById(R.id.content_editText);
		this.mpublishBn = (Button) findViewById(R.id.publish_button);
		this.mpublishBn.setTypeface(this.mtf);
		this.mpublishBn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});

		CommonMenuBar.attach(this, R.string.write_post);
	}

	private void loadForums() {
		new Thread() {
			@Override
			public void run() {
				final JSONObject answer = ForumRequest.post("forums");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null answer and an answer without a forums array are both reported as
						// a network error, leaving the spinner empty.
						JSONArray forums = answer == null ? null : answer.optJSONArray("forums");
						if (forums == null) {
							Toast.makeText(PostActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
							return;
						}
						for (int i = 0; i < forums.length(); i++) {
							// Each forum's id and name are appended in step, keeping spinner
							// position i tied to mforumIds[i].
							JSONObject forum = forums.optJSONObject(i);
							mforumIds.add(forum.optString("id"));
							mforumAdapter.add(forum.optString("name"));
						}
					}
				});
			}
		}.start();
	}

	private void publish() {
		String forumId = this.mforumId;
		// With no fixed forum, the selected spinner position picks the id. While the list is still
		// loading or after it failed, forumId stays null and the empty-post toast is shown.
		if (forumId == null && this.mforumSP.getSelectedItemPosition() >= 0 && !mforumIds.isEmpty())
			forumId = mforumIds.get(this.mforumSP.getSelectedItemPosition());
		final String title = mtitleET.getText().toString().trim();
		final String content = mcontentET.getText().toString().trim();
		// Title and content are trimmed first, so text made only of whitespace counts as empty.
		if (forumId == null || title.isEmpty() || content.isEmpty()) {
			Toast.makeText(this, R.string.post_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Disabled before the thread starts, so repeated taps do not publish twice.
		mpublishBn.setEnabled(false);
		final String securityKey = GlobalConfigure.getInstance().getConfigureService().getSecurityKey();
		// Copied to a final local because forumId is reassigned above, and the anonymous thread
		// can only capture final or effectively final locals.
		final String postForumId = forumId;
		new Thread() {
			@Override
			public void run() {
				final JSONObject answer = ForumRequest.post("post", "securityKey", securityKey, "forumId", postForumId,
						"title", title, "content", content);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						published(answer);
					}
				});
			}
		}.start();
	}

	private void published(JSONObject answer) {
		mpublishBn.setEnabled(true);
		if (answer == null) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else if (!answer.optBoolean("ok")) {
			Toast.makeText(this, answer.optString("msg"), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.post_published, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}
}
