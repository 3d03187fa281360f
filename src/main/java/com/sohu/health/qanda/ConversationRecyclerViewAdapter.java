/*
 * Turns a list of conversation items into chat rows of seven kinds: a system notice, plus text,
 * image and audio messages from either side. getItemViewType picks each row's kind from the item's
 * author type and content type, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder fills in the content, the avatar and the sending indicator. Audio rows share
 * two pieces of state: the AudioPlayer singleton and curPlaying, the one row whose playing
 * animation is shown. resetPlayViewStatus clears that row and casts the context to
 * ConversationActivity, so the adapter only works when that activity is its context. Image rows
 * load a local thumbnail first, then fall back to the remote url and save what they download.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sohu.health.R;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.model.AccountModel;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.AudioHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.FileUtil;
import com.sohu.health.util.LargeImageViewer;
import com.sohu.health.util.MyClickableSpan;
import com.sohu.health.util.StatusHelper;

import java.io.File;
import java.util.ArrayList;

public class ConversationRecyclerViewAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	/**
	 * Backing list in display order; updateDataSet and addDataSet replace the reference rather
	 * than copying into it.
	 */
	private ArrayList<ConversationItem> list;
	/**
	 * Id of the other party, used for their avatar bitmap and as the target when their avatar is
	 * tapped.
	 */
	private String userId;

	/**
	 * Avatars are loaded once, up front; a null bitmap leaves the layout's own image in place.
	 */
	private Bitmap avatar_me = null;
	private Bitmap avatar_other = null;
	/**
	 * Tells setPlayAnim which drawable set to use: rows from the current user get RIGHT, rows from
	 * the other party get LEFT.
	 */
	private final int ANIM_RIGHT = 1;
	private final int ANIM_LEFT = 0;

	/**
	 * The tens digit groups the author (1 system, 2 current user, 3 other party) and the units
	 * digit matches MESSAGE_TYPE_TEXT, IMAGE or AUDIO, so 32 is an image from the other party.
	 */
	private final int VIEW_TYPE_SYS = 10;
	private final int VIEW_TYPE_ME_TEXT = 21;
	private final int VIEW_TYPE_ME_IMAGE = 22;
	private final int VIEW_TYPE_ME_AUDIO = 23;
	private final int VIEW_TYPE_OTHER_TEXT = 31;
	private final int VIEW_TYPE_OTHER_IMAGE = 32;
	private final int VIEW_TYPE_OTHER_AUDIO = 33;
	/**
	 * Holder whose playing animation is running, or null; setPlayAnim(true) sets it and
	 * resetPlayViewStatus clears it.
	 */
	private AudioMessageViewHolder curPlaying;
	/**
	 * Assigned in onCreateViewHolder, so it is set before any audio row is bound.
	 */
	private AudioPlayer audioPlayer;
	private boolean isCustomService;

	/**
	 * Content type codes compared against ConversationItem.getContent_type() in getItemViewType.
	 */
	public static final int MESSAGE_TYPE_TEXT = 1;
	public static final int MESSAGE_TYPE_IMAGE = 2;
	public static final int MESSAGE_TYPE_AUDIO = 3;

	/**
	 * This constructor leaves userId and avatar_other null until setUserId and setOtherAvatar are
	 * called; a null list becomes an empty one.
	 */
	public ConversationRecyclerViewAdapter(Context context,
			ArrayList<ConversationItem> list) {
		this.context = context;
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<ConversationItem>();
		}
		AccountModel account = AccountSP.getInstance(context).getAccount();

		avatar_me = BitmapHelper.getInstance(context).getAvatar(
				account.mUserId);
	}

	/**
	 * Stores the list as given and loads both avatars at once.
	 */
	public ConversationRecyclerViewAdapter(Context context,
			ArrayList<ConversationItem> list, String userId) {
		this.context = context;
		this.list = list;
		this.userId = userId;

		AccountModel account = AccountSP.getInstance(context).getAccount();
		avatar_me = BitmapHelper.getInstance(context).getAvatar(
				account.mUserId);

		avatar_other = BitmapHelper.getInstance(context).getAvatar(userId);
	}

	/**
	 * Returns the playing row to its static icon, then resets the activity's play button if it is
	 * enabled. It runs before each new playback and when playback completes.
	 */
	public void resetPlayViewStatus() {
		if (curPlaying != null) {
			setPlayAnim(curPlaying, false);
			curPlaying = null;
		}

		ImageView btnPlay = ((ConversationActivity) context).btnPlay;

		if (btnPlay != null && btnPlay.isEnabled()) {
			btnPlay.setImageResource(R.drawable.ic_play_blue);
		}

	}

	public void setIsCustomService(boolean isCustomService) {
		this.isCustomService = isCustomService;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Reloads only the bitmap; userId is left unchanged.
	 */
	public void setOtherAvatar(String userId) {
		avatar_other = BitmapHelper.getInstance(context).getAvatar(userId);
	}

	/**
	 * Swaps in the new list and redraws every row; null gives an empty conversation.
	 */
	public void updateDataSet(ArrayList<ConversationItem> list) {
		if (list != null) {
			this.list = list;
		} else {
			this.list = new ArrayList<ConversationItem>();
		}
		DebugLog.i("update: " + this.list.size());
		notifyDataSetChanged();
	}

	/**
	 * Puts the incoming items before the current ones: the current items are appended to the
	 * caller's list, and that list becomes the backing list. For example, current [c, d] plus
	 * incoming [a, b] gives [a, b, c, d]. A null argument clears the conversation.
	 */
	public void addDataSet(ArrayList<ConversationItem> list) {
		if (list != null) {
			list.addAll(this.list);
			this.list = list;
		} else {
			this.list = new ArrayList<ConversationItem>();
		}
		DebugLog.i("add: " + this.list.size());
		notifyDataSetChanged();
	}

	public int oldSize() {
		return list.size();
	}

	/**
	 * Returns the item count, or 100 when the list is empty; three items give 3.
	 */
	public int getNewestSequence() {
		return (list.size() > 0 ? list.size() : 100);
	}

	/**
	 * Base for every non-system row, so onBindViewHolder can set the avatar and the sending
	 * indicator without knowing the content kind.
	 */
	class MessageViewHolder extends RecyclerView.ViewHolder {
		protected ImageView iv_avatar;
		protected ImageView iv_resend;

		public MessageViewHolder(View itemView) {
			super(itemView);
			iv_avatar = (ImageView) itemView.findViewById(R.id.iv_conv_avatar);
			iv_resend = (ImageView) itemView.findViewById(R.id.iv_conv_resend);
		}
	}

	class TextMessageViewHolder extends MessageViewHolder {
		protected TextView tv_content;

		public TextMessageViewHolder(View itemView) {
			super(itemView);
			tv_content = (TextView) itemView
					.findViewById(R.id.tv_conv_content);
		}
	}

	class ImageMessageViewHolder extends MessageViewHolder {
		protected ImageView iv_image;

		public ImageMessageViewHolder(View itemView) {
			super(itemView);
			iv_image = (ImageView) itemView.findViewById(R.id.iv_conv_image);
		}
	}

	/**
	 * animSide is rewritten on every bind, because a recycled holder may have served the other
	 * side before.
	 */
	class AudioMessageViewHolder extends MessageViewHolder {
		protected TextView tv_content;
		protected ImageView iv_image;
		private int animSide;

		public AudioMessageViewHolder(View itemView) {
			super(itemView);

			tv_content = (TextView) itemView
					.findViewById(R.id.tv_conv_content);
			iv_image = (ImageView) itemView.findViewById(R.id.iv_conv_image);
		}

	}

	/**
	 * Not a MessageViewHolder, so system rows get no avatar or indicator handling.
	 */
	class SysViewHolder extends RecyclerView.ViewHolder {
		TextView tv_sys_content;

		public SysViewHolder(View itemView) {
			super(itemView);

			tv_sys_content = (TextView) itemView
					.findViewById(R.id.tv_conv_sys_content);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {

		// Stays null for a code outside the seven cases; getItemViewType returns only those seven.
		RecyclerView.ViewHolder vh = null;
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The player and its completion listener are set again each time a holder is created. On
		// completion a tone plays and the playing row is reset.
		audioPlayer = AudioPlayer.getInstance(context);
		audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				DebugLog.i("play completed");
				audioPlayer.playNotifyTone();
				resetPlayViewStatus();
			}
		});
		ViewGroup v;
		switch (viewType){
			case VIEW_TYPE_SYS:
				v = (ViewGroup) inflater.inflate(R.layout.listview_conv_item_sys, parent,
						false);
				vh = new SysViewHolder(v);
				break;
			case VIEW_TYPE_ME_TEXT:
				v = (ViewGroup) inflater.inflate(R.layout.listview_conv_item_me_text,
						parent, false);
				vh = new TextMessageViewHolder(v);
				break;
			case VIEW_TYPE_ME_IMAGE:
				v = (ViewGroup) inflater.inflate(R.layout.listview_conv_item_me_image,
						parent, false);
				vh = new ImageMessageViewHolder(v);
				break;
			case VIEW_TYPE_ME_AUDIO:
				v = (ViewGroup) inflater.inflate(
						R.layout.listview_conv_item_me_audio, parent, false);
				vh = new AudioMessageViewHolder(v);
				break;
			case VIEW_TYPE_OTHER_TEXT:
				v = (ViewGroup) inflater.inflate(
						R.layout.listview_conv_item_other_text, parent, false);
				vh = new TextMessageViewHolder(v);
				break;
			case VIEW_TYPE_OTHER_IMAGE:
				v = (ViewGroup) inflater.inflate(
						R.layout.listview_conv_item_other_image, parent, false);
				vh = new ImageMessageViewHolder(v);
				break;
			case VIEW_TYPE_OTHER_AUDIO:
				v = (ViewGroup) inflater.inflate(
						R.layout.listview_conv_item_other_audio, parent, false);
				vh = new AudioMessageViewHolder(v);
				break;
		}
		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		String content = list.get(position).getContent();
		final String url = list.get(position).getUrl();

		// The holder's type is the one getItemViewType gave for this position, so each cast below
		// matches the inflated holder.
		int viewType = holder.getItemViewType();
		switch (viewType){
			case VIEW_TYPE_SYS:
				((SysViewHolder) holder).tv_sys_content.setText(content);
				break;
			case VIEW_TYPE_ME_TEXT:
				((TextMessageViewHolder) holder).tv_content
						.setText(content);
				break;
			case VIEW_TYPE_ME_IMAGE:
				showThumbnail(((ImageMessageViewHolder) holder).iv_image,
						content, url);
				break;
			case VIEW_TYPE_ME_AUDIO:
				final AudioMessageViewHolder meViewHolderA = (AudioMessageViewHolder) holder;
				meViewHolderA.animSide = ANIM_RIGHT;
				loadAudio(meViewHolderA, content, url);
				break;
			case VIEW_TYPE_OTHER_TEXT:
				final TextMessageViewHolder otherViewHolderT = (TextMessageViewHolder) holder;
				otherViewHolderT.tv_content.setText(content);// 解决相同文本的view复用问题
				// In a customer-service conversation, text ending in the eight-character marker
				// "#signup#" loses the marker. The length check (more than 8) means some text
				// comes before it; for example "Hello#signup#" becomes "Hello".
				if(!isCustomService) {// 如果不是小搜客服，直接显示消息内容
					otherViewHolderT.tv_content.setText(list.get(position)
							.getContent());
				}else{// 如果是小搜客服，分匿名和非匿名两种情况，匿名情况下，在末尾添加可点击文字
					if(content.length()>8 && content.endsWith(
							"#signup#")){
						if(StatusHelper.isAnonymous(context)){
							// Anonymous users get five extra characters (a space and four
							// characters) after the text. The span covers exactly those five, from
							// length minus 5 to length, and opens AccountActivity with action
							// "signup". LinkMovementMethod is needed for the span to receive
							// clicks.
							SpannableStringBuilder builder = new SpannableStringBuilder();
							builder.append(content.substring(0, content.length() - 8));
							builder.append(" 前去注册");
							Intent intent = new Intent(context, AccountActivity.class);
							intent.putExtra("action", "signup");
							builder.setSpan(new MyClickableSpan(context,intent), builder.length() - 5, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							otherViewHolderT.tv_content.setText(builder);
							otherViewHolderT.tv_content.setMovementMethod(LinkMovementMethod.getInstance());

						}else{
							otherViewHolderT.tv_content.setText(content.substring(0, content.length() - 8));
						}
					}else{
						otherViewHolderT.tv_content.setText(content);// 解决相同文本的view复用问题
					}
				}
				break;
			case VIEW_TYPE_OTHER_IMAGE:
				showThumbnail(((ImageMessageViewHolder) holder).iv_image,
						content, url);
				break;
			case VIEW_TYPE_OTHER_AUDIO:
				final AudioMessageViewHolder otherViewHolderA = (AudioMessageViewHolder) holder;
				otherViewHolderA.animSide = ANIM_LEFT;
				loadAudio(otherViewHolderA, content, url);
				break;
		}
		// Every row but the system row gets a side-specific avatar, an avatar click handler and
		// the transfer indicator.
		if(viewType != VIEW_TYPE_SYS){
			MessageViewHolder viewHolder = (MessageViewHolder) holder;
			if (viewType == VIEW_TYPE_ME_TEXT || viewType == VIEW_TYPE_ME_IMAGE || viewType == VIEW_TYPE_ME_AUDIO) {
				if (avatar_me != null)
					viewHolder.iv_avatar.setImageBitmap(avatar_me);
				viewHolder.iv_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The current account's id is read when the avatar is tapped, not when the
						// row is bound.
						UniversalActivity.start(context, "avatar_info", AccountSP.getInstance(context).getAccount().mUserId);
						AnalyticsHelper.addCustomEvent(context, 17);
					}
				});
			} else if (viewType==VIEW_TYPE_OTHER_TEXT || viewType==VIEW_TYPE_OTHER_IMAGE || viewType==VIEW_TYPE_OTHER_AUDIO ) {
				if (avatar_other != null)
					viewHolder.iv_avatar.setImageBitmap(avatar_other);
				viewHolder.iv_avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UniversalActivity.start(context, "avatar_info", userId);
						AnalyticsHelper.addCustomEvent(context, 16);
					}
				});
			}
			// status 1: transfer finished
			if (list.get(position).getTransferStatus() == ConversationDBAdapter.STATUS_SYNCED) {
				// Synced rows hide iv_resend. Any other status shows it spinning; the linear
				// interpolator keeps the rotation speed constant.
				viewHolder.iv_resend.setVisibility(View.GONE);
			} else {
				if (viewHolder.iv_resend.getVisibility() != View.VISIBLE)
					viewHolder.iv_resend.setVisibility(View.VISIBLE);

				Animation sendingAnim = AnimationUtils.loadAnimation(context,
						R.anim.anim_rotate_send);
				LinearInterpolator lin = new LinearInterpolator();
				sendingAnim.setInterpolator(lin);
				viewHolder.iv_resend.startAnimation(sendingAnim);
			}
		}
		// Playing state comes from the player's current file, not from the holder. A recycled view
		// therefore shows the animation only if it now holds the url being played.
		if (viewType == VIEW_TYPE_ME_AUDIO || viewType == VIEW_TYPE_OTHER_AUDIO) {

			if (audioPlayer.isPlayingThisFile(url)) {
				// This also makes the holder curPlaying again, so the next reset reaches the
				// rebound view.
				setPlayAnim((AudioMessageViewHolder) holder, true);
			} else {
				setPlayAnim((AudioMessageViewHolder) holder, false);
			}
		}
	}

	/**
	 * On tap, the current playback state is cleared and a local path is built from the id in the
	 * url. A missing file is downloaded rather than played, and playing it then takes another tap.
	 * An existing file animates only if play() reports success.
	 */
	private void loadAudio(final AudioMessageViewHolder holder,
			String content, final String url) {
		holder.tv_content.setText(content);
		holder.iv_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				resetPlayViewStatus();

				String audioId = FileUtil.getIdFormPathOrUrl(url);
				final String audioPath = AudioHelper.getAudioPath(context,
						audioId);
				File audioFile = new File(audioPath);

				if (!audioFile.exists()) {
					// a visible indicator means the download is already running
					if (holder.iv_resend.getVisibility() != View.VISIBLE) {
						holder.iv_resend.setVisibility(View.VISIBLE);
					} else {
						return;
					}
					FileUtil.downloadFileFromUrl(url, audioPath,
							new FileUtil.OnDownloadCompletionListener() {

								@Override
								public void onComplete() {
									holder.iv_resend
											.setVisibility(View.GONE);
								}
							});
				} else {
					if (audioPlayer.play(audioPath)) {
						setPlayAnim(holder, true);
					}
				}
			}
		});
	}

	/**
	 * Playing rows show the side's animated drawable and start it; the cast assumes those
	 * resources are animation lists. Stopped rows show the side's static first-frame icon.
	 */
	private void setPlayAnim(AudioMessageViewHolder viewHolder, boolean isPlay) {
		if (isPlay) {
			int res;
			if (viewHolder.animSide == ANIM_LEFT) {
				res = R.drawable.anim_audio_playing_left;
			} else {
				res = R.drawable.anim_audio_playing_right;
			}

			viewHolder.iv_image.setImageResource(res);
			AnimationDrawable anim = (AnimationDrawable) viewHolder.iv_image
					.getDrawable();
			anim.start();
			curPlaying = viewHolder;
		} else {
			int res;
			if (viewHolder.animSide == ANIM_LEFT) {
				res = R.drawable.ic_audio_left_0;
			} else {
				res = R.drawable.ic_audio_right_0;
			}
			viewHolder.iv_image.setImageResource(res);
		}
	}

	/**
	 * For example, author AUTHOR_TYPE_ME with content 3 gives 23. An unknown content type falls
	 * back to the side's text row, and an author type matching neither constant gives a system
	 * row.
	 */
	@Override
	public int getItemViewType(int position) {
		ConversationItem item = list.get(position);
		int authorType = item.getAuthor_type();
		int contentType = item.getContent_type();

		int viewType = VIEW_TYPE_SYS;

		// 99: the current user, 100: the other party
		if (authorType == CustomMessageHandler.AUTHOR_TYPE_ME) {
			switch (contentType) {
			case MESSAGE_TYPE_TEXT:
				viewType = VIEW_TYPE_ME_TEXT;
				break;
			case MESSAGE_TYPE_IMAGE:
				viewType = VIEW_TYPE_ME_IMAGE;
				break;
			case MESSAGE_TYPE_AUDIO:
				viewType = VIEW_TYPE_ME_AUDIO;
				break;
			default:
				viewType = VIEW_TYPE_ME_TEXT;
				break;
			}
		} else if (authorType == CustomMessageHandler.AUTHOR_TYPE_OTHER) {
			switch (contentType) {
			case MESSAGE_TYPE_TEXT:
				viewType = VIEW_TYPE_OTHER_TEXT;
				break;
			case MESSAGE_TYPE_IMAGE:
				viewType = VIEW_TYPE_OTHER_IMAGE;
				break;
			case MESSAGE_TYPE_AUDIO:
				viewType = VIEW_TYPE_OTHER_AUDIO;
				break;
			default:
				viewType = VIEW_TYPE_OTHER_TEXT;
				break;
			}
		}
		return viewType;
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	/**
	 * content supplies the image id for the local thumbnail and is also what the large viewer
	 * opens; url is only the remote fallback.
	 */
	private void showThumbnail(final ImageView imageView, final String content,
			final String url) {
		final String imgId = FileUtil.getIdFormPathOrUrl(content);

		ImageLoader
				.getInstance()
				.displayImage(
						"file://"
								+ BitmapHelper
										.getInstance(context)
										.getImagePath(
												BitmapHelper.IMAGE_TYPE_CONVERSATION_THUMBNAIL,
												imgId), imageView,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								DebugLog.i("Thumbnail not exists, try to download from server");
								ImageLoader.getInstance().displayImage(url,
										imageView, new ImageLoadingListener() {

											@Override
											public void onLoadingStarted(
													String imageUri, View view) {

											}

											@Override
											public void onLoadingFailed(
													String imageUri, View view,
													FailReason failReason) {

											}

											@Override
											public void onLoadingComplete(
													String imageUri, View view,
													Bitmap loadedImage) {
												BitmapHelper helper = BitmapHelper
														.getInstance(context);
												helper.saveConversationImageThumbnail(
														loadedImage, imgId);
											}

											@Override
											public void onLoadingCancelled(
													String imageUri, View view) {

											}

										});
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {

							}

						});
		// Made visible at once, whether or not either load succeeds.
		imageView.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugLog.i("onClick image thumbnail");
				LargeImageViewer.startReceiver(context, content);
			}
		});
	}
}
