/*
 * Shows the first pending invitation from a professional and lets the user accept or reject it.
 * The invitation list is loaded once in initView, and index 0 is always the invitation on screen.
 * Each button opens a confirmation dialog. On confirm, ReplyInvitationAsyncTask sends the reply
 * with the current access token. If the reply succeeds, the task updates the stored binding state
 * and removes the head of the list. onPostExecute then calls refreshContext, which shows the next
 * invitation or the no-more message.
 */
package com.ralvinor.glance.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.model.ProfessionalProfileData;
import com.ralvinor.glance.model.ResourceServerResponse;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;

public class InvitationActivity extends Activity {
	/**
	 * Holds the pending invitations. Only element 0 is shown and replied to, and each successful
	 * reply removes it so the next one moves up.
	 */
	private ArrayList<ProfessionalProfileData> mProfessionalList;
	private TextView mBack, mAccept, mReject, mInvitationContent;
	private View mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_invitation);
		initView();
	}

	/**
	 * With at least one invitation, fills the text with the user's name, the professional and the
	 * company, and makes both buttons visible and clickable. With none, shows the no-more text and
	 * hides and disables both buttons. After a failed reply the list is unchanged, so the same
	 * invitation comes back with its buttons clickable again.
	 */
	private void refreshContext() {
		if (mProfessionalList.size() > 0) {
			mInvitationContent.setText(String.format(
					getString(R.string.invitation_content),
					ProfileManager.getUserName(),
					mProfessionalList.get(0).mProName,
					mProfessionalList.get(0).mCompanyName));
			mAccept.setVisibility(View.VISIBLE);
			mReject.setVisibility(View.VISIBLE);
			mAccept.setClickable(true);
			mReject.setClickable(true);
		} else {
			mInvitationContent.setText(R.string.invitation_no_more_invitation);
			mAccept.setVisibility(View.INVISIBLE);
			mReject.setVisibility(View.INVISIBLE);
			mAccept.setClickable(false);
			mReject.setClickable(false);
		}
	}

	/**
	 * Asks for confirmation before replying. Confirming disables both buttons before the task
	 * starts, so a tap during the request does not start a second reply for the same invitation.
	 */
	private void showDialog(final boolean accept) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (accept) {
			builder.setTitle(String.format(
					getString(R.string.invitation_accept_confirm),
					mProfessionalList.get(0).mProName));
			builder.setNegativeButton(R.string.dialog_common_cancel, null);
			builder.setPositiveButton(R.string.invitation_accept,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mProgressBar
									.setVisibility(View.VISIBLE);
							mAccept.setClickable(false);
							mReject.setClickable(false);
							ReplyInvitationAsyncTask task = new ReplyInvitationAsyncTask(
									mProfessionalList.get(0).mProLoginId, true);
							task.execute();
						}
					});

		} else {
			builder.setTitle(String.format(
					getString(R.string.invitation_reject_confirm),
					mProfessionalList.get(0).mProName));
			builder.setNegativeButton(R.string.dialog_common_cancel, null);
			builder.setPositiveButton(R.string.invitation_reject,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mProgressBar
									.setVisibility(View.VISIBLE);
							mAccept.setClickable(false);
							mReject.setClickable(false);
							ReplyInvitationAsyncTask task = new ReplyInvitationAsyncTask(
									mProfessionalList.get(0).mProLoginId, false);
							task.execute();
						}
					});
		}
		builder.show();
	}

	private void initView() {
		mBack = (TextView) findViewById(R.id.back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mAccept = (TextView) findViewById(R.id.btn_accept);
		mAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(true);
			}
		});
		mReject = (TextView) findViewById(R.id.btn_reject);
		mReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(false);
			}
		});
		
		mInvitationContent = (TextView) findViewById(R.id.invitation_content);
		// If the database is unavailable, an empty list is used instead, so the screen shows the
		// no-more text.
		try {
			mProfessionalList = ProfileManager.getInvitingProfessional();
			refreshContext();
		} catch (DBNotAvailableException e) {
			e.printStackTrace();
			mProfessionalList = new ArrayList<ProfessionalProfileData>();
			refreshContext();
		}
		
		mProgressBar = findViewById(R.id.progress_bar);
		
	}

	private class ReplyInvitationAsyncTask extends AsyncTask<Void, Void, Void> {
		private String mLoginId;
		private boolean mAccept;

		public ReplyInvitationAsyncTask(String loginId, boolean isAccept) {
			mLoginId = loginId;
			mAccept = isAccept;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ResourceServerResponse response = HttpRequestManager
					.replyInvitation(AppPref.getCurrentAccessToken(),
							mLoginId, mAccept);
			// Only a result of 0 counts as success. Only then is the local binding state updated
			// and the invitation dropped from the list. A database error here is logged, but the
			// invitation is still removed.
			if (response.getRequestResult() == 0) {
				try {
					ProfileManager.updateProfessionalBindingState(
							mProfessionalList.get(0).mProLoginId, mAccept);
				} catch (DBNotAvailableException e) {
					e.printStackTrace();
				}
				mProfessionalList.remove(0);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			mProgressBar
					.setVisibility(View.GONE);	
			refreshContext();
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays fade and slide-out animations when leaving.
		overridePendingTransition(R.anim.fade_out, R.anim.slide_out_bottom);
	}

}
