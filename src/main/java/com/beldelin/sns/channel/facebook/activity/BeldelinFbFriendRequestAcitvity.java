/*
 * Shows a landscape page where the player picks Facebook friends to invite and sends them a
 * request. onCreate fixes the orientation and loads the layout, initView wires the views and
 * listeners, and getData starts two requests at once: header and footer data from the server, and
 * the first page of invitable friends. Each friends page is appended to the adapter, and its
 * "after" cursor is stored in moreFriends, which a bottom drag uses to fetch the next page.
 * Checked ids are collected in friendsChecked and passed to the Facebook request dialog. On
 * success the recipients are reported to the server together with values taken from the awards
 * reply.
 */
package com.beldelin.sns.channel.facebook.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.common.BeldelinActivityControl;
import com.beldelin.platform.android.facebook.BeldelinFbSdk;
import com.beldelin.sns.channel.facebook.BeldelinSnsConf;
import com.beldelin.sns.channel.facebook.BeldelinSnsLang;
import com.beldelin.sns.channel.facebook.utils.FastDoubleClick;
import com.beldelin.sns.channel.facebook.utils.ResourceUtil;
import com.beldelin.sns.channel.facebook.widget.KL_BottomLayout;
import com.beldelin.sns.channel.facebook.widget.KL_DragToReFreshView;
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
 * {@link BeldelinActivityControl} 封装的朋友邀请页面的活动控制器
 */
public class BeldelinFbFriendRequestAcitvity extends BeldelinActivityControl {
	
	/**
	 * Host activity taken from BeldelinActivityControl in onCreate; it must be set before
	 * initView, because every view lookup, dialog and toast goes through it.
	 */
	private Activity mActivity;
	private TextView hintTextView; //显示服务器传递的提示消息
	private TextView titleContentTextView;
	private ImageView titleLogoImageView;
	private Button backToGameButton;
	private KL_DragToReFreshView friendsContentLayout;
	private KL_BottomLayout kL_BottomLayout;
	
	private ProgressDialog progressDialog;
	private FaceBookInvitableFriendsAdapter adapter;
	/**
	 * Stays null until a friends reply contains "cursors", so a drag before then requests nothing;
	 * when set, it is passed as the offset of the next page request.
	 */
	private String moreFriends; //激活下一页朋友列表的标签
	
	/**
	 * Serves both as the page size passed to facebookGetInvitableFriends and as the largest number
	 * of friends that can be checked at once.
	 */
	private int INVITE_FRIENDS_NUM = 30; //最多邀请朋友数量
	private String requestTitle;
	private String requestMessage;
	/**
	 * Sent as "actionid" when reporting a sent request to set_propslog.
	 */
	private String ACTION_INVITE = "3"; // 行为记录时定义的 - 邀请行为
	private String TAG = BeldelinFbFriendRequestAcitvity.class.getSimpleName();
	
	/**
	 * Whole parsed getData reply, assigned on the handler's thread; while it is still null,
	 * sending a request throws inside the objectid lookup, which is caught, so "objectid" is left
	 * out of the report.
	 */
	private JSONObject awards;
	
	/**
	 * Ids of checked friends, kept free of duplicates by the row listeners and capped at
	 * INVITE_FRIENDS_NUM; rows rebuild their check state from it, so selections survive paging and
	 * view recycling.
	 */
	private List<String> friendsChecked = new ArrayList<String>();
	/**
	 * Bound to the looper of the thread that constructs this controller; getData posts its reply
	 * through it before touching views.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this.activity;
		// 横屏
		if(mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		activity.setContentView(ResourceUtil.getResourceId(activity, "layout", "beldelin_fb_friends"));
		// initView must run first, because the callbacks started by getData use the views, the
		// adapter and the progress dialog it creates.
		initView();
		getData();
	}
	
	
	/**
	 * 获取界面组件
	 * 根据控件id取得Activity上定义的组件，比如textView，button，ImageView，listView等
	 * 设置组件属性，比如监听器，颜色，字体，背景色，图片等
	 */
	private void initView() {
		titleContentTextView = (TextView) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_title_content"));
		hintTextView = (TextView) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_friend_request_hint_msg"));
		titleLogoImageView = (ImageView) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_title_logo"));
		backToGameButton = (Button) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_title_backgame"));
		backToGameButton.setText(BeldelinSnsLang.getInstance().backToGameButton());
		backToGameButton.setTextColor(Color.WHITE);
		
		backToGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!FastDoubleClick.isFastDoubleClick()) {
					mActivity.finish();
				}
			}
		});
		
		// Newlines in the localized title become spaces so the title reads as a single line.
		titleContentTextView.setText(BeldelinSnsLang.getInstance().friendRequestTitle().replace("\n", " "));
		
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage(BeldelinSnsLang.getInstance().loadingMsg());
		adapter = new FaceBookInvitableFriendsAdapter();
		friendsContentLayout = (KL_DragToReFreshView) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_friends_content_Layout"));
		friendsContentLayout.setAdapter(adapter);
		friendsContentLayout.setOnBottomDragRefreshListener(new KL_DragToReFreshView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The dialog is shown only for a page request, since only showInvitableFriends
				// dismisses it.
				if(!TextUtils.isEmpty(moreFriends)){
					if(progressDialog!=null){
						progressDialog.show();
					}
					showInvitableFriends();
				}
			}
		});
		kL_BottomLayout = (KL_BottomLayout) mActivity.findViewById(ResourceUtil.getResourceId(activity, "id", "beldelin_fb_friend_circle_footer"));
		kL_BottomLayout.setImageViewBg(ResourceUtil.getResourceId(activity, "drawable", "beldelin_fb_sendmessage"));
		kL_BottomLayout.setText(BeldelinSnsLang.getInstance().sendRequestButton());
		kL_BottomLayout.setTextColor(Color.WHITE);
		kL_BottomLayout.setOnImageViewClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!FastDoubleClick.isFastDoubleClick()) {
					// With nothing checked, a toast is shown and the Facebook dialog is not
					// opened.
					if (friendsChecked.size() == 0) {
						BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().selectFriendsMsg());
					} else {
						inviteFriendsWithFb(friendsChecked);
					}
				}
			}

			private void inviteFriendsWithFb(List<String> friendsChecked) {
				// The message is passed before the title.
				Beldelin.facebookSendRequestByIds(mActivity, requestMessage, requestTitle, friendsChecked, new Beldelin.FbInviteListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onError(String errorMsg) {
						BeldelinUtil.logd(TAG, errorMsg);
						BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().httpError());
					}

					@Override
					public void onSuccess(Bundle bundle) {
						// A null result bundle is reported to the player as a connection problem.
						if(null == bundle){
							BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().checkYourConnection());
						}else{
							// Reads the request id under the key "requst_id" exactly as spelled
							// here; if that key is absent, the id is null and is still reported.
							String requestId = bundle.getString("requst_id");
							String senderid = BeldelinSnsConf.instance().getParamByKey("fbid");
							Bundle params = new Bundle();
							StringBuffer fbids = new StringBuffer("");
							List<String> ls = bundle.getStringArrayList("request_recipients");
							// When the recipient list is null or empty, nothing is reported to the
							// server.
							if(ls!=null && !ls.isEmpty()){
								// Each recipient id is followed by a comma, so three recipients
								// give "a,b,c," with a trailing comma.
								for( int i =0 ; i< ls.size(); i++){
									fbids.append(ls.get(i)+",");
								}
								try {
									// A missing objectid only drops that one parameter; the rest
									// of the report is still sent.
									params.putString("objectid", awards.getString("objectid"));
								} catch (Exception e) {
									BeldelinUtil.logd(TAG, e.getMessage());
								}
								params.putString("receiverid",fbids.toString());
								params.putString("requestid", requestId);
								params.putString("actionid", ACTION_INVITE);
								params.putString("senderid", senderid);
								notifyServiceRequestHasSent(params);
							}
						}
					}
				});
			}
		});
	}
	
	private void notifyServiceRequestHasSent(Bundle params) {
		// The parameters are built into the set_propslog URL and sent as a GET with an empty body
		// bundle. Only a reply whose retcode is 0 produces a toast; other codes, parse errors and
		// network failures are only logged.
		Beldelin.asyncRequest(BeldelinSnsConf.instance().getActUrl("set_propslog", params), new Bundle(), "GET", new Beldelin.RequestListener() {
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				BeldelinUtil.logd(TAG, "fileNotFound-->>>"+e.getLocalizedMessage());
			}
			
			@Override
			public void onIOException(IOException e) {
				BeldelinUtil.logd(TAG, "IOExcepton-->>>"+e.getLocalizedMessage());
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				BeldelinUtil.logd(TAG, "onMalformedURLException--->>>"+e.getLocalizedMessage());
			}
			
			@Override
			public void onComplete(String result) {
				BeldelinUtil.logd(TAG,"向服务器反馈之后得到的结果："+result);
				if(!TextUtils.isEmpty(result)){
					try {
						int code = BeldelinUtil.parseJson(result).getInt("retcode"); //为0表示反馈成功
						if(code==0){
							BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().requestSendSuccess());
						}
					} catch (JSONException e) {
						BeldelinUtil.logd(TAG, e.getMessage());
					}
				}
			}
		});
	}
	
	
	/**
	 * 获取服务器端渲染页面的json数据
	 */
	private void getData() {
		// The header and footer reply is posted to the handler so that view updates happen on its
		// thread. The friends request at the end starts without waiting for this one.
		Beldelin.asyncRequest(BeldelinSnsConf.instance().getActUrl("get_all_friends"), new Bundle(), "GET", new Beldelin.RequestListener() {
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
			}
			
			@Override
			public void onIOException(IOException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
			}
			
			@Override
			public void onComplete(String json) {
				BeldelinUtil.logd(TAG,"头部及底部信息："+json);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (json.contains("request_dialog_title")) { //能收到这样的字符串，即可判定获取数据成功
							try {
								// All fields are read in one try block, so a missing key stops the
								// fields after it. For example, if "logo_url" is missing, the
								// title and message are already set, but the hint and award images
								// stay unset.
								awards = BeldelinUtil.parseJson(json);
								requestTitle = awards.getString("request_dialog_title");
								requestMessage = awards.getString("request_dialog_message");
								//根据url，尝试去加载logo图片
								ImageLoader.getInstance().displayImage(awards.getString("logo_url"), titleLogoImageView);
								hintTextView.setText(awards.getString("request_friend_hint"));
								JSONArray jsonArray = awards.getJSONArray("awards");
								kL_BottomLayout.addAwardImages(jsonArray);
							} catch (Exception e) {
								BeldelinUtil.logd(TAG, e.getMessage());
							}
						}
					}
				});
			}
		});
		// First page: moreFriends is still null here, so the request starts from the beginning of
		// the list.
		showInvitableFriends();
	}
	
	/**
	 * 调用facebook的api获取可邀请的朋友，moreFriends为下一页的偏移标签
	 */
	private void showInvitableFriends(){
		// Arguments after the listener are the page size (30), the next-page cursor, and an empty
		// string.
		Beldelin.facebookGetInvitableFriends(mActivity, new Beldelin.RequestListener() {
			
			@Override
			public void onMalformedURLException(MalformedURLException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
				// A failed request is handled as an empty reply.
				onComplete("");
			}
			
			@Override
			public void onIOException(IOException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
				onComplete("");
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e) {
				BeldelinUtil.logd(TAG, e.getLocalizedMessage());
				onComplete("");
			}
			
			@Override
			public void onComplete(String json) {
				BeldelinUtil.logd(TAG,"好友信息："+json);
				// Dismissed on every reply, including the first page, for which the dialog was
				// never shown.
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				// Ends the drag-refresh state whatever the outcome, so a failed page does not
				// leave the list stuck refreshing.
				friendsContentLayout.taskFinished();
				// Both conditions must hold for the toast, so a short reply that contains "data"
				// shows nothing; parsing below still runs and a reply without a "data" array ends
				// in the catch.
				if(json.length()<3 && !json.contains("data")){
					BeldelinToastUtil.showMessage(mActivity,BeldelinSnsLang.getInstance().checkYourConnection());
				}
				try {
					// Any failure from here on is only logged, and the adapter and paging state
					// keep their previous values.
					JSONObject object = BeldelinUtil.parseJson(json);
					adapter.addFriends(object.getJSONArray("data"));
					adapter.notifyDataSetChanged();
					// The text is checked for "cursors" anywhere in the reply; if it is found,
					// paging.cursors.after must exist or the catch is reached. A reply without it
					// hides the refresh header and footer and turns refreshing off.
					if (json.contains("cursors")) { //以此来判断是否还有下一页
						JSONObject cursors = object.getJSONObject("paging").getJSONObject("cursors");
						moreFriends = cursors.getString("after"); //获取下一页数据的偏移标签
						friendsContentLayout.showHeadAndFootView();
						friendsContentLayout.openRefresh();
					} else {
						friendsContentLayout.hideHeadAndFootView();
						friendsContentLayout.closeRefresh();
					}
				} catch (Exception e) {
					BeldelinUtil.logd(TAG, e.getMessage());
				}
			}
		},INVITE_FRIENDS_NUM,moreFriends,"");
	}
	
	/**
	 * Caches the three row views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder{
		ImageView friendProfileImageView;
		TextView friendNicknameTextView;
		CheckBox friendSelectorCheckBox;//快捷选择框
		public ViewHolder (View view){
			friendProfileImageView = (ImageView) view.findViewById(ResourceUtil.getResourceId(mActivity, "id", "beldelin_fb_picture"));
			friendNicknameTextView = (TextView) view.findViewById(ResourceUtil.getResourceId(mActivity, "id", "beldelin_fb_name"));
			friendSelectorCheckBox = (CheckBox) view.findViewById(ResourceUtil.getResourceId(mActivity, "id", "beldelin_fb_select"));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish is called on back, and the key is still passed to the superclass.
			mActivity.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to the Facebook callback manager, through which the request
		// dialog opened by facebookSendRequestByIds reports back.
		BeldelinFbSdk.instance(mActivity).getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("Assert")
	private class FaceBookInvitableFriendsAdapter extends BaseAdapter{
		/**
		 * Grows with every page and is never cleared, so the list shows all pages loaded so far in
		 * arrival order.
		 */
		private List<JSONObject> allFriends = new ArrayList<JSONObject>();
		public void addFriends(JSONArray friends){
			assert (friends != null && friends.length()>0) : "入参不合法!";
			for (int i = 0; i < friends.length(); i++) {
				try {
					// An entry that is not a JSON object is skipped and logged, and the rest of
					// the page is still added.
					allFriends .add(friends.getJSONObject(i));
				} catch (Exception e) {
					BeldelinUtil.logd(TAG,e.getMessage());
				}
			}
		}
		@Override
		public int getCount() {
			return allFriends.size();
		}
		
		@Override
		public JSONObject getItem(int position) {
			assert (position < getCount()) : "入参不合法!";
			return allFriends.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// The list position doubles as the item id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject object = getItem(position);
			ViewHolder viewHolder = null;
			// A new row is inflated only when there is no view to recycle; otherwise its holder
			// comes from the tag.
			if(convertView == null){
				convertView = LayoutInflater.from(mActivity).inflate(ResourceUtil.getResourceId(mActivity, "layout", "beldelin_fb_friends_item"), null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				final String beldelin_fb_id = object.getString("id");
				final String name = object.getString("name");
				// The picture URL is read from picture.data.url. If any key in that path is
				// missing, the catch is reached before the checkbox, name or image are updated, so
				// a recycled row keeps its previous content.
				String picture = object.getJSONObject("picture").getJSONObject("data").getString("url");
				// Recycled rows keep the checkbox state of whichever friend they showed before, so
				// the state is always reset from friendsChecked.
				if (friendsChecked.contains(beldelin_fb_id)) {
					viewHolder.friendSelectorCheckBox.setChecked(true);
				} else {
					viewHolder.friendSelectorCheckBox.setChecked(false);
				}
				viewHolder.friendNicknameTextView.setText(name);
				ImageLoader.getInstance().displayImage(picture, viewHolder.friendProfileImageView);
			
				final ViewHolder holder = viewHolder;
				// The listener is replaced on every bind so it captures this row's id, not the id
				// of the friend the view showed earlier.
				viewHolder.friendSelectorCheckBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click has already toggled the box when this runs. With 30 ids
						// checked, checking a 31st friend unchecks the box again and shows the
						// limit toast, and the list stays at 30.
						if (holder.friendSelectorCheckBox.isChecked()) {
							int count = friendsChecked.size();
							if (count >= INVITE_FRIENDS_NUM) {
								holder.friendSelectorCheckBox.setChecked(false);
								Toast.makeText(mActivity,BeldelinSnsLang.getInstance().inviteFriendsMessage(),Toast.LENGTH_SHORT).show();
							} else {
								if (!friendsChecked.contains(beldelin_fb_id)) {
									friendsChecked.add(beldelin_fb_id);
								}
							}
						} else {
							// Unchecking removes the id, which frees one slot under the limit.
							if (friendsChecked.contains(beldelin_fb_id)) {
								friendsChecked.remove(beldelin_fb_id);
							}
						}
					}
				});
			} catch (Exception e) {
					BeldelinUtil.logd(TAG, e.getMessage());
			}
			return convertView;
		}
	}
}
