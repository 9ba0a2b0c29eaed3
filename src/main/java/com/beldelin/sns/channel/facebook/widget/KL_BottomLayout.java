/*
 * A bottom bar view that inflates a layout found by resource name and holds a button and a row for
 * award images. The button's background comes from the custom KL_imageSrc attribute, and its
 * clicks go to whatever listener is set at that moment. addAwardImages adds one 60dp image per
 * JSON entry to the row, and tapping an image shows a long toast with that entry's message and
 * picture. Every image load uses one shared listener, and every tap reuses one shared toast.
 */
package com.beldelin.sns.channel.facebook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.sns.channel.facebook.utils.ResourceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义的按钮
 * 
 */
public class KL_BottomLayout extends RelativeLayout {

	/**
	 * 点击事件
	 */
	private OnClickListener onImageViewClickListener;

	/**
	 * Row that receives the award images; found by id in init.
	 */
	private LinearLayout contentLayout;

	private Button inviteFriendsView;

	/**
	 * One toast shared by every award image; each tap swaps in a freshly inflated view before
	 * showing it.
	 */
	private Toast toast;

	/**
	 * Callbacks that do nothing; passed to every displayImage call in this class.
	 */
	private ImageLoadingListener imageLoadingListener;

	/**
	 * Background resource from KL_imageSrc, or 0 when the attribute is absent; the constructors
	 * set it before init so that init can apply it.
	 */
	private int imageSrcId;

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public KL_BottomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The styleable array and its index are looked up by name through ResourceUtil rather than
		// taken from generated R fields.
		int[] attr_styleable = ResourceUtil.getStyleableArray(context,
				"KL_BottomLayout");
		TypedArray imgResIdTypeArray;
		int KL_BottomLayout_KL_imageSrc = ResourceUtil
				.getStyleable(getContext(), "KL_BottomLayout_KL_imageSrc");

		// 获取自定义属性和默认值
		// 获取属性值
		imgResIdTypeArray = context.obtainStyledAttributes(attrs,
				attr_styleable);
		imageSrcId = imgResIdTypeArray.getResourceId(
				KL_BottomLayout_KL_imageSrc, 0);
		// The TypedArray must be recycled once the value has been read.
		imgResIdTypeArray.recycle();
		init();
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public KL_BottomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		int[] attr_styleable = ResourceUtil.getStyleableArray(context,
				"KL_BottomLayout");
		TypedArray imgResIdTypeArray;
		int KL_BottomLayout_KL_imageSrc = ResourceUtil
				.getStyleable(getContext(), "KL_BottomLayout_KL_imageSrc");

		// 获取自定义属性和默认值
		// 获取属性值
		imgResIdTypeArray = context.obtainStyledAttributes(attrs,
				attr_styleable);
		imageSrcId = imgResIdTypeArray.getResourceId(
				KL_BottomLayout_KL_imageSrc, 0);
		imgResIdTypeArray.recycle();
		init();
	}

	/**
	 * Works only after init has set inviteFriendsView; every constructor calls init.
	 */
	public void setImageViewBg(int id) {

		this.inviteFriendsView.setBackgroundResource(id);

	}
	public void setText(String str ){
		this.inviteFriendsView.setText(str);
	}
	
	public void setTextColor(int color){
		this.inviteFriendsView.setTextColor(color);
	}
	
	/**
	 * @param context
	 */
	public KL_BottomLayout(Context context) {
		super(context);
		// This constructor leaves imageSrcId at 0, so the button gets background resource 0 until
		// setImageViewBg is called.
		init();
	}

	private void init() {

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int view_id = ResourceUtil.getResourceId(getContext(), "layout",
				"beldelin_fb_bottom_layout");

		// Passing this as the root attaches the inflated children directly to this layout.
		inflater.inflate(view_id, this);

		view_id = ResourceUtil.getResourceId(getContext(), "id",
				"beldelin_fb_content_Layout");

		// 礼物栏
		contentLayout = (LinearLayout) findViewById(view_id);

		view_id = ResourceUtil
				.getResourceId(getContext(), "id", "beldelin_fb_btn_request");
		// 免费赠送按钮
		inviteFriendsView = (Button) findViewById(view_id);

		inviteFriendsView.setBackgroundResource(imageSrcId);

		// The wrapper reads the field when a click happens, so the listener can be set or replaced
		// at any time; while it is null, clicks do nothing.
		inviteFriendsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onImageViewClickListener != null) {
					onImageViewClickListener.onClick(v);
				}
			}
		});

		toast = new Toast(getContext());
		toast.setDuration(Toast.LENGTH_LONG);

		imageLoadingListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		};
	}

	/**
	 * Appends to the row and never clears earlier images, so a second call adds to them; a null
	 * array does nothing.
	 */
	public void addAwardImages(JSONArray array) {
		if(array!=null){
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
			for (int i = 0; i < array.length(); i++) {
				try {
					// A missing element or key throws; the catch logs it, skips that entry and
					// goes on to the next.
					JSONObject awardObj = array.getJSONObject(i);
					final String prompt_msg = awardObj.getString("prompt_msg");
					final String prompt_img = awardObj.getString("prompt_img");
					String bottom_img = awardObj.getString("bottom_img");
					ImageView awardImageView = new ImageView(getContext());
					awardImageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							int view_id = ResourceUtil.getResourceId(getContext(),
									"layout", "beldelin_fb_present_toast");
							// Each tap inflates a new toast view with no parent.
							View view = inflater.inflate(view_id, null);

							view_id = ResourceUtil.getResourceId(getContext(), "id",
									"award_msg_text_TextView");
							TextView msg_TextView = (TextView) view
									.findViewById(view_id);
							msg_TextView.setText(prompt_msg);

							view_id = ResourceUtil.getResourceId(getContext(), "id",
									"award_msg_img_ImageView");
							ImageView icon_ImageView = (ImageView) view
									.findViewById(view_id);

							ImageLoader.getInstance().displayImage(prompt_img,
									icon_ImageView, imageLoadingListener);

							toast.setView(view);
							toast.show();
						}
					});

					// For example, at density 2.0 this gives a 120px square with a 60px left
					// margin.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							getPX(60), getPX(60));
					layoutParams.leftMargin = getPX(30);

					contentLayout.addView(awardImageView, layoutParams);
					ImageLoader.getInstance().displayImage(bottom_img,
							awardImageView, imageLoadingListener);

				} catch (Exception e) {
					BeldelinUtil.logd(getClass().getSimpleName(),e.getMessage());
				}
			}
		}
	}

	public void setOnImageViewClickListener(OnClickListener l) {
		this.onImageViewClickListener = l;
	}

	/**
	 * 获取像素值
	 * 
	 * @param dp
	 * @return
	 */
	private int getPX(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 30dp at density 1.33 gives 39.9, plus 0.5 is
		// 40.4, which truncates to 40.
		return (int) (dp * scale + 0.5f);
	}
}
