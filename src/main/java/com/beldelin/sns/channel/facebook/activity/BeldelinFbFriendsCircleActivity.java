/*
 * Shows the player's in-game friends in a list that loads more pages when dragged at the bottom,
 * and lets the player send each friend a Facebook gift request that is then logged to a server.
 * onCreate builds the views in initView and then starts the first fetch in initData; a drag at the
 * bottom calls getFriendsList, which uses the moreUrl token saved from the previous reply. Replies
 * are handed to mHandler before any view changes, and their rows are appended to allGFriends,
 * which MyAdapter reads. A successful gift send marks that row's JSONObject as used and calls
 * notifyServiceRequestHasSent.
 */
package com.beldelin.sns.channel.facebook.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.Beldelin.FbInviteListener;
import com.beldelin.platform.android.Beldelin.RequestListener;
import com.beldelin.platform.android.BeldelinActivity;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.beldelin.sns.channel.facebook.BeldelinSnsConf;
import com.beldelin.sns.channel.facebook.BeldelinSnsLang;
import com.beldelin.sns.channel.facebook.utils.ResourceUtil;
import com.beldelin.sns.channel.facebook.widget.KL_BottomLayout;
import com.beldelin.sns.channel.facebook.widget.KL_DragToReFreshView;
import com.beldelin.sns.channel.facebook.widget.KL_DragToReFreshView.OnRefreshListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息发送和邀请好友
 */
public class BeldelinFbFriendsCircleActivity extends BeldelinActivityControl {

	/**
	 * 游戏好友列表
	 */
	private JSONArray friends;
	/**
	 * Pull-to-load list; its bottom drag asks for the next page and is closed once the server
	 * gives no more_url.
	 */
	private KL_DragToReFreshView listView;
	private MyAdapter mAdapter;
	private Activity mActivity;
	/**
	 * Closes this screen.
	 */
	private Button backToGameButton;// 返回游戏按钮
	private ImageView titleLogoImageView;// 标题图标
	private TextView titleHintTextView;// 标题提示
	private KL_BottomLayout kL_BottomLayout;
	private ProgressDialog progressDialog;
	/**
	 * Used only as the log tag.
	 */
	private String TAG = "BeldelinFbFriendsCircleActivity";
	private TextView titleContentTextView;
	/**
	 * The message and title of the Facebook request dialog are taken from the first reply only;
	 * later pages do not change them.
	 */
	private String dialog_message;
	private String dialog_title;
	/**
	 * Created when the activity object is built, so the Runnables posted to it run on that
	 * thread's Looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Token for the next page. Empty means no further page, and the bottom drag then fetches
	 * nothing.
	 */
	private String moreUrl = "";
	/**
	 * 游戏好友JsonObject
	 */
	private JSONObject gFriends;
	/**
	 * Taken from the first reply and sent with every gift log as objectid.
	 */
	private String objectid;

	/**
	 * Caches one row's views so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		ImageView userProfileImageView;// 用户头像
		TextView userNickNameTextView;// 用户昵称
		TextView presentTipTextView;// 赠送提示
		Button presentButton;// 赠送按钮

		public ViewHolder(View convertView) {
			userProfileImageView = (ImageView) convertView
					.findViewById(ResourceUtil.getResourceId(mActivity, "id",
							"beldelin_fb_friend_circle_userprofile"));
			userNickNameTextView = (TextView) convertView
					.findViewById(ResourceUtil.getResourceId(mActivity, "id",
							"beldelin_fb_friend_circle_usernickname"));
			presentTipTextView = (TextView) convertView
					.findViewById(ResourceUtil.getResourceId(mActivity, "id",
							"beldelin_fb_friend_circle_present_tip"));
			presentButton = (Button) convertView.findViewById(ResourceUtil
					.getResourceId(mActivity, "id",
							"beldelin_fb_friend_circle_btn_present"));
			// The button label is the same for every row, so it is set once, when the row view is
			// created.
			presentButton.setText(BeldelinSnsLang.getInstance()
					.giveGiftButton());
			presentButton.setTextColor(Color.WHITE);
		}
	}

	private class MyAdapter extends BaseAdapter {

		/**
		 * Appends every element of one page that is a JSONObject; an element that is not is logged
		 * and skipped. For a page of three where index 1 is a string, two rows are added. A null
		 * page adds nothing and does not refresh the list. Rows are not checked for duplicates.
		 */
		public void addFriends(JSONArray lists) {
			if (lists != null) {
				for (int i = 0; i < lists.length(); i++) {
					try {
						allGFriends.add(lists.getJSONObject(i));
					} catch (Exception e) {
						BeldelinUtil.logd(getClass().getSimpleName(),
							e.getMessage());
					}
				}
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return allGFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return allGFriends.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The row's JSONObject is shared with allGFriends, so a change made to it in the click
			// callback shows on later binds.
			final JSONObject item = allGFriends.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						ResourceUtil.getResourceId(mActivity, "layout",
								"beldelin_fb_friend_circle_item"), null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// If a key is missing, the exception stops the binding at that key, and the fields
			// after it keep what the recycled view showed before.
			try {
				ImageLoader.getInstance().displayImage(
						item.getString("beldelin_fb_picture"),
						holder.userProfileImageView);
				holder.userNickNameTextView.setText(item
						.getString("beldelin_fb_name"));
				holder.presentTipTextView.setText(item
						.getString("present_tip"));
				// Views are recycled, so focusable and enabled state and the background must be set
				// from the data on every bind. Otherwise a button disabled in an earlier row would
				// carry over to the new one.
				holder.presentButton.setFocusable(item
						.getBoolean("present_isavailable"));
				holder.presentButton.setEnabled(item
						.getBoolean("present_isavailable"));
				// Every bind resets the active drawable, which undoes the disabled drawable a
				// successful send put on this view.
				holder.presentButton.setBackgroundResource(ResourceUtil.getResourceId(mActivity, "drawable", "beldelin_fb_btn_present"));
				// The tag joins the friend id and the localized send-request label.
				holder.presentButton.setTag(item
						.getString("beldelin_fb_id")
						+ BeldelinSnsLang.getInstance()
						.sendRequestButton());
				if (item.getBoolean("present_isavailable")) {
					holder.presentButton.setEnabled(true);
				} else {
					holder.presentButton.setEnabled(false);

				}
			} catch (JSONException e) {
				BeldelinUtil.logd(TAG, e.getMessage());
			}
			// 赠送按钮监听器
			final Button actionButton = holder.presentButton;
			// A new listener is set on each bind so it captures the item now shown at this
			// position, not the one from an earlier use of the view.
			holder.presentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					List<String> idList = new ArrayList<String>();
					try {
						idList.add(item.getString("beldelin_fb_id"));
					} catch (JSONException e) {
						BeldelinUtil.logd(TAG,e.getMessage());
					}
					// If beldelin_fb_id was missing, idList is empty and the request is still made
					// with it.
					Beldelin.facebookSendRequestByIds(mActivity,
							dialog_message, dialog_title,
							idList, new FbInviteListener() {

								@Override
								public void onSuccess(Bundle result) {
									// A null result counts as a failed send, and the row stays
									// available.
									if (result == null) {
										BeldelinToastUtil.showMessage(mActivity, BeldelinSnsLang.getInstance().fbRequestErrorMsg());

									} else {
										// 设置按钮不可用
										actionButton.setFocusable(false);
										actionButton.setEnabled(false);
										actionButton.setBackgroundResource(ResourceUtil.getResourceId(mActivity, "drawable", "beldelin_fb_btn_disable"));
										actionButton.setText(BeldelinSnsLang.getInstance().giveGiftButton());
										actionButton.setTextColor(Color.WHITE);
										// 通知我们的后台，已赠送
										String requestId = result.getString("requst_id");
										// 消息发送者
										String senderid = BeldelinSnsConf.instance().getParamByKey("fbid");
										Bundle bundle = new Bundle();
										bundle.putString("requestid", requestId);
										bundle.putString("actionid", ACTION_SEND);
										bundle.putString("senderid", senderid);
										try {
											// Marking the shared row as used keeps it disabled on
											// later rebinds. If this put or a read below throws,
											// the bundle lacks objectid and receiverid but is
											// still sent.
											item.put("present_isavailable", false);
											bundle.putString("objectid", objectid);
											bundle.putString("receiverid", item.getString("beldelin_fb_id"));
										} catch (Exception e) {
											BeldelinUtil.logd(getClass().getSimpleName(),e.getMessage());

										}
										// The row may show another friend by now: rebind the rows from the data.
										mAdapter.notifyDataSetChanged();
										// 记录服务器，请求已经发送 
										notifyServiceRequestHasSent(bundle);

									}

								}

								// A failed send leaves the row available so the player can retry.
								@Override
								public void onError(String errorMsg) {
									BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().fbRequestErrorMsg());
									BeldelinUtil.logd(getClass().getSimpleName(),errorMsg);
								}

								// Cancelling the dialog leaves the row as it was.
								@Override
								public void onCancel() {
								}
							});
				}
			});
			return convertView;
		}

	}

	/**
	 * Rows from every page loaded so far, in arrival order; MyAdapter reads from it and the click
	 * callback changes entries in it.
	 */
	private List<JSONObject> allGFriends = new ArrayList<JSONObject>();
	/**
	 * 请求的动作（我们服务器记录当前的请求行为）赠送方
	 */
	private String ACTION_SEND = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity is inherited from BeldelinActivityControl; this screen uses it as mActivity.
		mActivity = activity;
		// Any orientation other than fixed landscape is switched to sensor landscape, so the
		// screen always shows in landscape.
		if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// The layout must be set before initView, which looks up its views. initView must run
		// before initData, whose callbacks use the dialog, list and footer it creates.
		activity.setContentView(ResourceUtil.getResourceId(activity, "layout",
				"beldelin_fb_friend_circle"));
		initView();
		initData();
	}

	private void initView() {
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage(BeldelinSnsLang.getInstance()
				.loadingMsg());
		titleLogoImageView = (ImageView) activity.findViewById(ResourceUtil
				.getResourceId(activity, "id", "beldelin_fb_title_logo"));
		titleHintTextView = (TextView) activity.findViewById(ResourceUtil
				.getResourceId(activity, "id",
						"beldelin_fb_friend_circle_title_hint"));
		titleContentTextView = (TextView) activity.findViewById(ResourceUtil
				.getResourceId(activity, "id", "beldelin_fb_title_content"));
		// Newlines in the localized title are turned into spaces so it shows on one line.
		titleContentTextView.setText(BeldelinSnsLang.getInstance()
				.friendCircleTitle().replace("\n", " "));
		backToGameButton = (Button) activity.findViewById(ResourceUtil
				.getResourceId(activity, "id", "beldelin_fb_title_backgame"));
		backToGameButton.setText(BeldelinSnsLang.getInstance()
				.backToGameButton());
		backToGameButton.setTextColor(Color.WHITE);
		backToGameButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		listView = (KL_DragToReFreshView) activity.findViewById(ResourceUtil
				.getResourceId(mActivity, "id",
						"beldelin_fb_friend_circle_listview"));
		mAdapter = new MyAdapter();
		listView.setBackgroundColor(0xffe9eaed);
		// The dialog is shown after the request starts; its reply is posted to mHandler, so the
		// dismiss runs after this show on the same thread.
		listView.setOnBottomDragRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!TextUtils.isEmpty(moreUrl)) {
					getFriendsList();
					if (progressDialog != null) {
						progressDialog.show();
					}
				}

			}
		});
		// 底部礼物列表初始化
		kL_BottomLayout = (KL_BottomLayout) activity.findViewById(
				ResourceUtil.getResourceId(activity, "id", 
				"beldelin_fb_friend_circle_footer"));
		kL_BottomLayout.setImageViewBg(ResourceUtil.getResourceId(activity, "drawable","beldelin_fb_sendmessage"));
		kL_BottomLayout.setText(BeldelinSnsLang.getInstance().inviteFriendsButton());
		kL_BottomLayout.setTextColor(Color.WHITE);
		// The footer opens the Facebook friend request screen.
		kL_BottomLayout.setOnImageViewClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BeldelinActivity.start(mActivity, new BeldelinFbFriendRequestAcitvity());
			}
		});
	}

	private void initData() {
		// This adapter replaces the one from initView, and it is the one set on the list below.
		mAdapter = new MyAdapter();
		if (progressDialog != null) {
			progressDialog.show();
		}
		Beldelin.asyncRequest(BeldelinSnsConf.instance().getActUrl(
				"get_app_friends"), new Bundle(), "GET",
				new RequestListener() {

					@Override
					public void onMalformedURLException(final MalformedURLException exception) {
						BeldelinUtil.logd(TAG, exception.getLocalizedMessage());
						// A failed request is handled as an unusable reply.
						onComplete("");
					}

					@Override
					public void onIOException(final IOException exception) {
						BeldelinUtil.logd(TAG, exception.getLocalizedMessage());
						onComplete("");
					}

					@Override
					public void onFileNotFoundException(final FileNotFoundException exception) {
						BeldelinUtil.logd(TAG, exception.getLocalizedMessage());
						onComplete("");
					}

					@Override
					public void onComplete(String data) {
						BeldelinUtil.logd(TAG, "游戏内好友列表：" + data);
						// The network callback may run off the UI thread. The data is passed
						// through a Runnable posted to mHandler, which runs on the thread that
						// created the activity, before any view is touched.
						// 更新UI
						mHandler.post(new Runnable() {
							public void run() {
								if (progressDialog != null) {
								progressDialog.dismiss();
								}
								// An unusable reply returns before closeRefreshIfNoMoreUrl, so the
								// list keeps its bottom drag; moreUrl is still empty, so a drag
								// fetches nothing.
								if (isUnusableReply(data)) {
									BeldelinToastUtil.showMessage(mActivity,
											BeldelinSnsLang
													.getInstance()
													.checkYourConnection());
									return;
								}else{
									try {
										gFriends = BeldelinUtil.parseJson(data);
										if (gFriends != null) {
											// All of these keys are read in order. If one is
											// missing, the keys after it are not applied and
											// friends are not added, but closeRefreshIfNoMoreUrl still runs.
											objectid = gFriends.getString("objectid");
											moreUrl = gFriends.getString("more_url");
											ImageLoader.getInstance().displayImage(gFriends.getString("logo_url"), titleLogoImageView);
											titleHintTextView.setText(gFriends.getString("friend_circle_title_hint"));
											friends = gFriends.getJSONArray("data");
											dialog_message = gFriends.getString("request_dialog_message");
											dialog_title = gFriends.getString("request_dialog_title");
											mAdapter.addFriends(friends);
											JSONArray awardImageList = gFriends.getJSONArray("awards");
											kL_BottomLayout.addAwardImages(awardImageList);
										}
									} catch (Exception e) {
										BeldelinUtil.logd(TAG, e.getMessage());
									}
									closeRefreshIfNoMoreUrl();

								}
							}
						});

					}
				});
		// The adapter is attached right away, while the list is still empty; rows appear when the
		// reply adds them.
		listView.setAdapter(mAdapter);
	}

	/**
	 * Fetches the page after the current one: moreUrl goes into the URL built by getActUrl. Later
	 * pages only change moreUrl and add rows; objectid, the dialog texts, the logo and the awards
	 * keep their first values.
	 */
	private void getFriendsList() {
		Bundle params = new Bundle();
		params.putString("moreUrl", moreUrl);
		Beldelin.asyncRequest(BeldelinSnsConf.instance()
				.getActUrl("get_app_friends", params), 
				new Bundle(), "GET", new RequestListener() {

					@Override
					public void onMalformedURLException(final MalformedURLException exception) {
						BeldelinUtil.logd(getClass().getSimpleName(),exception.getLocalizedMessage());
						onComplete("");
					}

					@Override
					public void onIOException(final IOException exception) {
						BeldelinUtil.logd(getClass().getSimpleName(),exception.getLocalizedMessage());
						onComplete("");
					}

					@Override
					public void onFileNotFoundException(final FileNotFoundException exception) {
						BeldelinUtil.logd(getClass().getSimpleName(),exception.getLocalizedMessage());
						onComplete("");
					}

					@Override
					public void onComplete(String data) {
						// 更新UI
						mHandler.post(new Runnable() {
							public void run() {
								// The pull ends here, whether or not the page can be used.
								progressDialog.dismiss();
								listView.taskFinished();
								try {
									// Later pages must also contain request_dialog_title and
									// logo_url to pass this check.
									if (isUnusableReply(data)) {
										BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().checkYourConnection());
									}else{
										gFriends = BeldelinUtil.parseJson(data);
											if (gFriends != null) {
												moreUrl = gFriends.getString("more_url");
												friends = gFriends.getJSONArray("data");
												mAdapter.addFriends(friends);
												// Runs only when the page parsed and all its keys
												// were read, so after a failed page the bottom drag
												// stays open for a retry with the old moreUrl.
												closeRefreshIfNoMoreUrl();
											}
									}

								} catch (Exception e) {
									BeldelinUtil.logd(TAG, e.getMessage());
								}
							}
						});

					}
				});
	}

	/**
	 * Called after each parsed reply, so the last page removes the head and foot views and ends
	 * loading more.
	 */
	private void closeRefreshIfNoMoreUrl() {
		if ((moreUrl == null || moreUrl.isEmpty())) {
			listView.hideHeadAndFootView();
			listView.closeRefresh();
		}
	}

	/**
	 * 通知我们服务器，请求已经发送
	 */
	private void notifyServiceRequestHasSent(Bundle params) {
		Beldelin.asyncRequest(
				BeldelinSnsConf.instance().getActUrl(
						"set_propslog", params), 
						new Bundle(), "GET",new RequestListener() {
					@Override
					public void onMalformedURLException(final MalformedURLException exception) {
						BeldelinUtil.logd(TAG,"onMalformedURLException-->>>"+ exception.getLocalizedMessage());
					}

					@Override
					public void onIOException(final IOException exception) {
						BeldelinUtil.logd(TAG,"IOException" + exception.getLocalizedMessage());
					}

					@Override
					public void onFileNotFoundException(final FileNotFoundException exception) {
						BeldelinUtil.logd(TAG,"FileNotFoundException-->>>"+ exception.getLocalizedMessage());
					}

					@Override
					public void onComplete(String respond) {
						BeldelinUtil.logd(TAG, "赠送结果：" + respond);
						if (!TextUtils.isEmpty(respond)) {
							JSONObject object;
							try {
								object = BeldelinUtil.parseJson(respond);
								BeldelinUtil.logd(TAG, object.getInt("retcode") + "");
								if (object.getInt("retcode") == 0) {
									BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().fbRequestSuccessMsg());
								}
							} catch (Exception e) {
								BeldelinUtil.logd(TAG,e.getMessage());
							}
						}

					}
				});

	}

	/**
	 * Back closes the screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key event is still passed to the parent class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mActivity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with result code 200 closes this screen; other results are ignored.
		if (requestCode == 0 && resultCode == 200) {
			mActivity.finish();
		}
	}

	/**
	 * Checks the raw text and does not parse it: a reply is unusable when it is under three
	 * characters or lacks either key name anywhere. For example, "" from a failed request and "{}"
	 * are both unusable, and any text that holds both names passes.
	 */
	private boolean isUnusableReply(String data){
		return (data.length() < 3) ||
				(!data.contains("request_dialog_title")) ||
				(!data.contains("logo_url"));
	}
}
