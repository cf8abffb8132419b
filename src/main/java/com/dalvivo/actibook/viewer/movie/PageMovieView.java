/*
 * Embeds a movie player in a book page. The view first shows a pause mask with a thumbnail; a tap
 * loads the movie from a local file or from a built online URL and plays it. While it plays, a
 * controller bar with a seek bar tracks the position and hides itself after a delay. Playback
 * position, state and type are written into a shared MediaState, so the playback can be restored
 * after preparing again or after returning from full screen. Callers set the collaborators through
 * the setters and must call init() before any method that touches the child views. A
 * ProgressHandler drives the seek-bar refresh each second and the delayed hiding of the bar.
 * Pausing, completing or errors hand audio back to the activity's music and clear the
 * MovieAreasView playing flag.
 */
package com.dalvivo.actibook.viewer.movie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.asynctask.VideoThumbnailAsyncTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.TimeUtil;

import java.io.File;

/**
 * Extends AbsoluteLayout and inflates its child layout into itself, so this view is the root that
 * init() searches for the player, mask and controller widgets.
 */
public class PageMovieView extends AbsoluteLayout {

	private static final String TAG = "PageEmbedVideoViewsLayout";
	/**
	 * What values for ProgressHandler; UPDATE_PROGRESS reschedules itself, HIDE_CONTROLER hides
	 * the controller bar once.
	 */
	private static final int UPDATE_PROGRESS = 0;
	private static final int HIDE_CONTROLER = 1;
	/**
	 * Base delay in milliseconds: the progress refresh runs every 1000 ms, and the controller bar
	 * usually hides after four times this, 4000 ms.
	 */
	private static final int DELAY_MILLSSECONDS = 1000;
	/**
	 * These three flags are static, so every instance of this class shares them; onPrepared reads
	 * them to tell a fresh start from a return from full screen and then clears them.
	 */
	private static boolean mFullScreenVideoViewIsPause;
	private static boolean mIsBackFromFullScreen;
	private static boolean mIsPlayCompleted;

	private PageEmbedVideoView mVideoView;
	private PageLink movieLink;
	private LinearLayout mControlerLayout;
	private TextView mTotalTimeLabel;
	private TextView mPlayedTimeLabel;
	private SeekBar mSeekBar;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private ImageButton mEnterFullScreenButton;
	private ImageButton mExitFullScreenButton;
	private ImageView mPauseMaskView;
	private ImageView mVideoThumbnail;
	private PageEmbedVideoViewListener mPageEmbedVideoViewListener;
	private RelativeLayout mLoadingLayout;
	private FrameLayout mPauseMarkLayout;
	private RelativeLayout mPlayerLayout;
	/**
	 * When set, displayControllerBar returns at once and a single tap only hides the bar.
	 */
	private boolean mControllerDisable;
	private boolean mIsFullScreen = false;
	private ProgressHandler mProgressHandler = new ProgressHandler();
	private String mAuthorString;
	private String mBookUrl;
	private BaseViewerActivity activity;
	private MovieAreasView movieAreasView;
	private AppApplication application;
	private MediaState mediaState;
	/**
	 * Set by ready() and cleared by stop(); onPrepared does nothing while it is false, so a
	 * preparation that finishes after stop() cannot restart playback.
	 */
	private boolean isActive;
	private boolean isDownloaded;

	private PointF mStartPoint = new PointF();
	private int mPointerCount;
	/**
	 * True from ACTION_DOWN on the pause mask until the finger moves too far; ACTION_UP counts as
	 * a tap only while it is still true.
	 */
	protected boolean mIsChildEvent;
	/**
	 * Chooses the error path in onError: a movie the user tapped gets an error dialog, while one
	 * that was not tapped fails silently through the listener.
	 */
	private boolean isMovieClicked;

	public PageMovieView(Context context) {
		super(context);
	}

	public PageMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public void setActivity(BaseViewerActivity activity) {
		this.activity = activity;
	}

	public void setMovieAreasView(MovieAreasView movieAreasView) {
		this.movieAreasView = movieAreasView;
	}

	public void setMovieLink(PageLink movieLink) {
		this.movieLink = movieLink;
	}

	public void setMediaState(MediaState mediaState) {
		this.mediaState = mediaState;
	}

	public void setApplication(AppApplication application) {
		this.application = application;
	}

	public void setBookUrl(String bookUrl) {
		mBookUrl = bookUrl;
	}

	public void setAuthorString(String authorString) {
		mAuthorString = authorString;
	}

	/**
	 * Views must be found before the listeners are attached, because initListeners dereferences
	 * every widget field.
	 */
	public void init() {
		initViews();
		initListeners();
	}

	private void initViews() {
		// attachToRoot is true, so the returned view is this layout itself; ids are looked up by
		// resource name through AppInfo rather than through R constants.
		View view = LayoutInflater.from(getContext()).inflate(
				AppInfo.getLayoutIdentifier("embed_videos_layout"), this, true);
		mControlerLayout = (LinearLayout) view.findViewById(AppInfo
				.getIdIdentifier("controler_layout"));
		mVideoView = (PageEmbedVideoView) view.findViewById(AppInfo
				.getIdIdentifier("videoview"));
		mVideoView.setKeepScreenOn(true);
		mPlayButton = (ImageButton) view.findViewById(AppInfo
				.getIdIdentifier("startButton"));
		mPauseButton = (ImageButton) view.findViewById(AppInfo
				.getIdIdentifier("pauseButton"));
		mEnterFullScreenButton = (ImageButton) view.findViewById(AppInfo
				.getIdIdentifier("fullScreenButton"));
		mExitFullScreenButton = (ImageButton) view.findViewById(AppInfo
				.getIdIdentifier("unFullScreenButton"));
		mPauseMaskView = (ImageView) view.findViewById(AppInfo
				.getIdIdentifier("pause_mark_view"));
		mLoadingLayout = (RelativeLayout) view.findViewById(AppInfo
				.getIdIdentifier("loading_layout"));
		mPauseMarkLayout = (FrameLayout) view.findViewById(AppInfo
				.getIdIdentifier("pause_mark_layout"));
		mPlayerLayout = (RelativeLayout) view.findViewById(AppInfo
				.getIdIdentifier("player_layout"));
		mTotalTimeLabel = (TextView) view.findViewById(AppInfo
				.getIdIdentifier("duration"));
		mPlayedTimeLabel = (TextView) view.findViewById(AppInfo
				.getIdIdentifier("has_played"));
		mVideoThumbnail = (ImageView) view.findViewById(AppInfo
				.getIdIdentifier("video_thumbnail"));
		mSeekBar = (SeekBar) view.findViewById(AppInfo
				.getIdIdentifier("video_seekbar"));
	}

	private void initListeners() {
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// After the user lets go of the seek bar, the bar hides 4000 ms later;
				// onStartTrackingTouch removes a pending hide so the bar stays up while dragging.
				mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLER,
						DELAY_MILLSSECONDS * 4);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mProgressHandler.removeMessages(HIDE_CONTROLER);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only user drags seek the video; the handler's own setProgress calls each second
				// arrive with fromUser false and so do not seek back into the playing video.
				if (fromUser) {
					mediaState.setCurrentPosition(progress);
					updatePlayedTime(progress);
					mVideoView.seekTo(progress);
				}
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Ignores preparations once stop() has cleared isActive; a media type other than 5
				// shows the mask instead of the player.
				if (!isActive) {
					return;
				}
				// media type 5: embedded page movie
				if (mediaState.getMediaType() != 5) {
					displayPauseMaskLayout();
					return;
				}
				showPlayingLayout();
				int totalTime = mVideoView.getDuration();
				mSeekBar.setMax(totalTime);
				String time = TimeUtil.getTimeFromMisec(totalTime);
				mTotalTimeLabel.setText(time);

				// Restores the position saved in mediaState, so a reload after a network change or
				// full screen resumes where playback left off.
				int currentPosition = mediaState.getCurrentPosition();
				mSeekBar.setProgress(currentPosition);
				mPlayedTimeLabel.setText(TimeUtil
						.getTimeFromMisec(currentPosition));
				mVideoView.seekTo(currentPosition);
				// Saved state 2 resumes playback and starts the progress loop; any other state
				// starts and immediately calls pause(), which also restarts the book or page
				// music.
				if (mediaState.getState() == 2) {
					mVideoView.start();
					mProgressHandler.sendEmptyMessage(UPDATE_PROGRESS);
				} else {
					mVideoView.start();
					pause();
				}
				// Records the link geometry and the live position and state, after the start or
				// pause above has taken effect.
				updateMediaState();
				// On return from full screen: if the movie finished there, rewind to the mask and
				// clear the flags. Otherwise seek again to the saved position, then pause if the
				// full-screen player was paused, or show the bar for 2000 ms if the movie is not
				// playing.
				if (mIsFullScreen) {
					if (mIsPlayCompleted) {
						mVideoView.pause();
						displayPauseMaskLayout();
						mFullScreenVideoViewIsPause = false;
						mIsFullScreen = false;
						mIsPlayCompleted = false;
						return;
					}
					mVideoView.seekTo(mediaState.getCurrentPosition());
					if (mFullScreenVideoViewIsPause) {
						pausePlayer();
					} else if (!mVideoView.isPlaying() && mIsBackFromFullScreen) {
						cancelDelayHideControllerBar();
						displayControllerBar(2000);
					}
				}
				// Cleared on every full preparation, so the next prepare is not mistaken for a
				// return from full screen.
				mIsBackFromFullScreen = false;
				mFullScreenVideoViewIsPause = false;
				mIsFullScreen = false;

			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinds to 0 and marks the movie stopped (state 3) before resetting the
				// application-wide media state and stopping playback.
				mp.seekTo(0);
				mediaState.setCurrentPosition(0);
				mediaState.setState(3);
				application.getMediaState().reset();
				if(movieAreasView != null) {
					movieAreasView.setPageMoviePlaying(false);
				}
				// Static, so an onPrepared on any instance sees that playback finished and shows
				// the mask rather than resuming.
				mIsPlayCompleted = true;
				cancelAllPostMsg();
				if(mControlerLayout.getVisibility() == VISIBLE) {
					forceHideControllerBar();
				}
				mVideoView.stopPlayback();
				resetControllerBar();
				mPauseMarkLayout.setVisibility(VISIBLE);
				mPauseMarkLayout.bringToFront();
				mPlayerLayout.setVisibility(GONE);
				if(activity != null) {
					activity.playBookOrPageMusic();
				}

			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Only MEDIA_ERROR_UNKNOWN is acted on; returning true reports every error as
				// handled under the MediaPlayer.OnErrorListener contract.
				if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
					if (!isMovieClicked) {
						// For a movie not started by a tap, the type is set to 0 so the state no
						// longer describes a page movie, and the listener is told about the
						// failure.
						mediaState.setMediaType(0);
						movieAreasView.setPageMoviePlaying(false);
						mPageEmbedVideoViewListener.onPlayError();
					} else {
						showVideoPlayErrorMessage();
					}
				}
				return true;
			}
		});

		mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
				DebugUtil.i(TAG, "video buffer update. " + percent);
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Swaps to the pause button and restarts the 4000 ms hide timer before marking the
				// state as playing (2) and resuming.
				mPlayButton.setVisibility(View.GONE);
				mPauseButton.setVisibility(View.VISIBLE);
				cancelDelayHideControllerBar();
				sendHideControllerBarMsg(DELAY_MILLSSECONDS * 4);
				mediaState.setState(2);
				resumePlayer();
			}
		});

		mPauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				cancelDelayHideControllerBar();
				// Acts only while the video is really playing. Position, state 3 and type 5 are
				// saved first so a later reload can resume from here.
				if (getState() == 2) {
					mediaState.setState(3);
					mediaState.setCurrentPosition(getCurrentPosition());
					mediaState.setMediaType(5);
					pausePlayer();
					if(activity != null) {
						activity.playBookOrPageMusic();
					}
				}
			}
		});

		mEnterFullScreenButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Saves position, state, path and type 5 before pausing inline; the full-screen
				// activity is started for result with request code 0 and receives the author
				// string, link and book URL as extras.
				mIsFullScreen = true;
				mFullScreenVideoViewIsPause = false;
				mediaState.setCurrentPosition(getCurrentPosition());
				mediaState.setState(getState());
				mediaState.setUrl(movieLink.getPath());
				mediaState.setMediaType(5);
				pause();
				Intent intent = new Intent(activity,
						FullScreenVideoViewActivity.class);
				intent.putExtra("author_string", mAuthorString);
				intent.putExtra("movie_link", movieLink);
				intent.putExtra("book_url", mBookUrl);
				activity.startActivityForResult(intent, 0);
			}
		});

		mPauseMaskView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN matches for any
				// second finger.
				int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
				switch (eventAction) {
					case MotionEvent.ACTION_DOWN: {
						mStartPoint.set(event.getX(), event.getY());
						mPointerCount = 1;
						mIsChildEvent = true;
						break;
					}

					case MotionEvent.ACTION_UP: {
						// A tap is one pointer that never moved past the threshold; it starts the
						// movie and consumes the event without forwarding it to the activity.
						if (mIsChildEvent && mPointerCount == 1) {
							mIsChildEvent = false;
							onClickLargePlayBtn();
							event.setLocation(event.getRawX(), event.getRawY());
							return true;
						}

						break;
					}

					case MotionEvent.ACTION_MOVE: {
						float dx = event.getX() - mStartPoint.x;
						float dy = event.getY() - mStartPoint.y;
						float distance = (float) Math.sqrt(dx * dx + dy * dy);
						// Cancels the tap only when the move is both over 30 px in total and over
						// 100 px horizontally. For example, dx=120, dy=0 cancels it, while dx=50,
						// dy=80 (distance about 94) is still a tap.
						if (distance > 30 && Math.abs(dx) > 100) {
							mIsChildEvent = false;
						}

						break;
					}

					case MotionEvent.ACTION_POINTER_DOWN: {
						mPointerCount++;
						break;
					}

					default:
						break;
				}

				// Switches the event to raw screen coordinates before forwarding it, so the
				// activity's own touch handling, such as page gestures, still receives touches on
				// the mask.
				event.setLocation(event.getRawX(), event.getRawY());
				if(activity != null) {
					activity.onTouchEvent(event);
				}
				return true;
			}
		});


	}

	/**
	 * Playback needs a cached file or a connection. It closes the music bar and stops any other
	 * page movie before resetting the state to position 0, playing (2), type 5, and loading.
	 */
	private void onClickLargePlayBtn() {
		if (FileCache.isExists(movieLink.getPath())
				|| NetworkUtil.isConnected(getContext())) {
			mIsPlayCompleted = false;
			isMovieClicked = true;
			mediaState.setMovieClicked(true);
			if(activity != null) {
				activity.closeMusicBar();
			}
			if(movieAreasView != null) {
				movieAreasView.stopCurrentPlayingMovie();
			}
			showPlayingLayout();
			mediaState.setBookId(movieLink.getBookId());
			mediaState.setPageNo(movieLink.getPageNo());
			mediaState.setCurrentPosition(0);
			mediaState.setState(2);
			mediaState.setMediaType(5);
			load();
		} else {
			showOfflineMessage();
		}
	}

	/**
	 * Builds a MICRO_KIND thumbnail from the file, then scales it to the given sizes, passing
	 * height then weight; OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
	 */
	private Bitmap getVideoThumbnail(String filePath, float height, float weight) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) height, (int) weight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	public void onNetChange() {
		// Nothing happens when the network state is 0; otherwise a movie that is not playing is
		// loaded again.
		if (NetworkUtil.getNetworkState(getContext()) == 0)
			return;

		DebugUtil.i(TAG, "current net state is : " + NetworkUtil.getNetworkState(getContext()));
		if (!mVideoView.isPlaying()){
			load();
		}
	}

	/**
	 * Marks the view active so onPrepared proceeds, pauses background music, and registers this
	 * view with MovieAreasView as the playing movie.
	 */
	private void ready() {
		isActive = true;
		BgmUtil.pause(getContext());
		if(movieAreasView != null) {
			movieAreasView.setPageMoviePlaying(true);
			movieAreasView.setCurrentPlayingMovie(this);
		}
	}

	/**
	 * Picks the source by comparing the local file length with the page's recorded movie size. A
	 * recorded size such as "1048576" against a 500000-byte partial file streams online. An empty
	 * or missing file (length 0) also streams online; only a full or unsized local file plays
	 * locally.
	 */
	public void load() {
		ready();
		PageModel pageModel = PageModel.getInstance(getContext());
		Page page = pageModel.getPage(movieLink.getBookId(), movieLink.getPageNo());
		pageModel.close();
		// A recorded size that is not numeric makes Long.parseLong throw NumberFormatException
		// here.
		if (page.getMovieSize() != null
				&& !page.getMovieSize().equals("0")
				&& new File(movieLink.getPath()).length() != Long
				.parseLong(page.getMovieSize())) {// if not download move, play
			// online movie
			String movieUrl = mBookUrl
					+ "system/" + movieLink.getUrl() + mAuthorString;
			DebugUtil.i(TAG, "online play video, url is : " + movieUrl);
			showLoadingLayout();
			mVideoView.setVideoPath(movieUrl);
		} else if (new File(movieLink.getPath()).length() == 0) {
			String movieUrl = mBookUrl
					+ "system/" + movieLink.getUrl() + mAuthorString;
			DebugUtil.i(TAG, "online play video, url is : " + movieUrl);
			showLoadingLayout();
			mVideoView.setVideoPath(movieUrl);
		} else {
			// The local path shows no loading layout; the player layout appears once onPrepared
			// calls showPlayingLayout.
			mVideoView.setVideoPath(movieLink.getPath());
		}

	}

	/**
	 * Copies the link's page, book and rectangle into mediaState along with the live position and
	 * state, always as type 5.
	 */
	private void updateMediaState() {
		mediaState.setBookId(movieLink.getBookId());
		mediaState.setPageNo(movieLink.getPageNo());
		mediaState.setH(movieLink.getH());
		mediaState.setW(movieLink.getW());
		mediaState.setX(movieLink.getX());
		mediaState.setY(movieLink.getY());
		mediaState.setCurrentPosition(getCurrentPosition());
		mediaState.setState(getState());
		mediaState.setMediaType(5);
	}

	/**
	 * Lighter than pausePlayer: it does not save the position, stop the progress loop or show the
	 * bar, but it does restart the activity's music.
	 */
	public void pause() {
		if(movieAreasView != null) {
			movieAreasView.setPageMoviePlaying(false);
		}
		mVideoView.pause();
		if(activity != null) {
			activity.playBookOrPageMusic();
		}
	}

	/**
	 * The position is saved only when mediaState still describes a page movie (type 5); the
	 * progress loop stops and the bar shows for 4000 ms.
	 */
	public void pausePlayer() {
		if (mediaState.getMediaType() == 5){
			mediaState.setCurrentPosition(getCurrentPosition());
		}
		if(movieAreasView != null) {
			movieAreasView.setPageMoviePlaying(false);
		}
		cancelUpdateSeekBar();
		mVideoView.pause();
		displayControllerBar(DELAY_MILLSSECONDS * 4);
	}

	/**
	 * Starting the UPDATE_PROGRESS message begins the loop that refreshes the seek bar every
	 * second until it is removed.
	 */
	private void resumePlayer() {
		ready();
		mVideoView.start();
		mProgressHandler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	/**
	 * Clearing isActive first makes any pending onPrepared return early; all queued handler
	 * messages are dropped before the mask is shown.
	 */
	public void stop() {
		isActive = false;
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView.destroyDrawingCache();
		}
		cancelAllPostMsg();
		displayPauseMaskLayout();
	}

	public void setVideoViewSeekPosition(int seekPosition) {
		if (mVideoView != null) {
			// A seek to 0 is sent as 1 ms; the played-time label shows the adjusted value.
			if (seekPosition == 0)
				seekPosition = 1;

			mVideoView.seekTo(seekPosition);
			updatePlayedTime(seekPosition);
		}

	}

	public ImageButton getExitFullScreenButton() {
		return mExitFullScreenButton;
	}

	public PageEmbedVideoView getVideoView() {
		return mVideoView;
	}

	public PageLink getMovieLink() {
		return movieLink;
	}

	private void cancelUpdateSeekBar() {
		mProgressHandler.removeMessages(UPDATE_PROGRESS);
	}

	/**
	 * A null token removes every pending message of both kinds, and any posted callbacks.
	 */
	public void cancelAllPostMsg() {
		mProgressHandler.removeCallbacksAndMessages(null);
	}

	private void hideControllerBar() {
		mControlerLayout.setVisibility(View.GONE);
	}

	public void forceHideControllerBar() {
		cancelDelayHideControllerBar();
		mControlerLayout.setVisibility(View.GONE);
	}

	/**
	 * The seek bar is set from the saved position, not the live one. While playing (state 2) the
	 * pause button is shown, otherwise the play button; any earlier hide timer is replaced.
	 */
	public void displayControllerBar(int delayMilliseconds) {
		if (mControllerDisable)
			return;

		mSeekBar.setProgress(mediaState.getCurrentPosition());
		mControlerLayout.setVisibility(View.VISIBLE);

		if (getState() == 2)
			displayPauseStatusBar();
		else
			displayPlayStatusBar();

		cancelDelayHideControllerBar();
		sendHideControllerBarMsg(delayMilliseconds);
	}

	public void setIsFullscreen(boolean isFullScreen) {
		mIsFullScreen = isFullScreen;
	}

	public void displayExitFullScreenBtn() {
		mEnterFullScreenButton.setVisibility(View.GONE);
		mExitFullScreenButton.setVisibility(View.VISIBLE);
	}

	private void sendHideControllerBarMsg(int delayMilliseconds) {
		mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLER,
				delayMilliseconds);
	}

	private void cancelDelayHideControllerBar() {
		mProgressHandler.removeMessages(HIDE_CONTROLER);
	}

	public void setVideoThumbnail(float height, float weight) {
		mVideoThumbnail.setImageBitmap(getVideoThumbnail(movieLink.getPath(),
				height, weight));
		mVideoThumbnail.setVisibility(View.VISIBLE);
	}

	/**
	 * Thumbnail creation runs as an async task through the download manager, whose task limit is
	 * set to 1 before queuing.
	 */
	public void setVideoThumbnail(float height, float weight, HttpDownloadManager manager, String bookDir, boolean autoPlay) {
		VideoThumbnailAsyncTask videoThumbnailTask = new VideoThumbnailAsyncTask(movieLink.getPath(),(int) height, (int) weight, mVideoThumbnail, bookDir ,autoPlay);
		manager.setMaxTaskNumber(1);
		manager.addTask(videoThumbnailTask);
	}

	/**
	 * Brings the mask and thumbnail to the front, removes the player and loading views, and clears
	 * the bar to zero.
	 */
	public void displayPauseMaskLayout() {
		mPauseMarkLayout.setVisibility(View.VISIBLE);
		mPauseMarkLayout.bringToFront();
		mVideoThumbnail.setVisibility(View.VISIBLE);
		mPlayerLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		forceHideControllerBar();
		resetControllerBar();

	}

	public void showLoadingLayout() {
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.bringToFront();
		// The player is made invisible rather than gone, so it keeps its place in the layout while
		// loading.
		mPlayerLayout.setVisibility(View.INVISIBLE);
		mPauseMarkLayout.setVisibility(View.GONE);
	}

	public void showPlayingLayout() {
		mLoadingLayout.setVisibility(View.GONE);
		mPauseMarkLayout.setVisibility(View.GONE);
		mPlayButton.setVisibility(GONE);
		mPlayerLayout.setVisibility(View.VISIBLE);
		mPlayerLayout.bringToFront();
		mVideoView.setVisibility(View.VISIBLE);
		mPauseButton.setVisibility(View.VISIBLE);
	}

	public void setControllerBarDisable(boolean disable) {
		mControllerDisable = disable;
	}

	public void setVideoViewStatu(boolean state) {
		mFullScreenVideoViewIsPause = state;
	}

	public boolean getVideoViewStatu() {
		return mFullScreenVideoViewIsPause;
	}

	private void displayPauseStatusBar() {
		mPauseButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.GONE);
	}

	private void displayPlayStatusBar() {
		mPlayButton.setVisibility(View.VISIBLE);
		mPauseButton.setVisibility(View.GONE);
	}

	/**
	 * Resets the seek-bar maximum to the current duration on each call, so the progress is always
	 * measured against the real length.
	 */
	public void updatePlayedTime(int millisSeconds) {
		int totalTime = mVideoView.getDuration();
		mSeekBar.setMax(totalTime);
		mSeekBar.setProgress(millisSeconds);
		String time = TimeUtil.getTimeFromMisec(millisSeconds);
		mPlayedTimeLabel.setText(time);
	}

	/**
	 * Returns early without a VideoView; otherwise puts the seek bar at 0 and the label at
	 * "00:00:00".
	 */
	private void resetControllerBar() {
		if (mVideoView == null)
			return;

		if (mSeekBar != null)
			mSeekBar.setProgress(0);

		if (mPlayedTimeLabel != null)
			mPlayedTimeLabel.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
	}

	public ImageView getPauseMaskView() {
		return mPauseMaskView;
	}

	public void setPauseMaskScaleType(ImageView.ScaleType scaleType) {
		if (mPauseMaskView != null)
			mPauseMaskView.setScaleType(scaleType);
	}

	public void setIsBackFromFullScreen(boolean isBackFromFullScreen) {
		mIsBackFromFullScreen = isBackFromFullScreen;
	}

	public boolean isFullScreen() {
		return mIsFullScreen;
	}

	public void setPageEmbedVideoViewDownloadListener(
			PageEmbedVideoViewListener pageEmbedVideoViewDownloadListener) {
		mPageEmbedVideoViewListener = pageEmbedVideoViewDownloadListener;
	}

	public RelativeLayout getPlayerLayout() {
		return mPlayerLayout;
	}

	/**
	 * With the bar enabled a tap toggles it, showing it for 4000 ms when hidden; with the bar
	 * disabled a tap always hides it.
	 */
	public void onSingleTapConfirmed() {
		if (!mControllerDisable) {
			if (mControlerLayout.getVisibility() == View.GONE
					|| mControlerLayout.getVisibility() == View.INVISIBLE) {
				displayControllerBar(DELAY_MILLSSECONDS * 4);
			} else {
				forceHideControllerBar();
			}
		} else {
			forceHideControllerBar();
		}

	}

	public void seekTo(int msec) {
		mVideoView.seekTo(msec);
	}

	// 2: playing, 3: not playing
	public int getState() {
		if (mVideoView != null && mVideoView.isPlaying()) {
			return 2;
		}
		return 3;
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	public void stopPlayback() {
		mVideoView.stopPlayback();
	}

	public boolean isAutoPlay(){
		return movieLink.isAuto();
	}

	/**
	 * UPDATE_PROGRESS reads the position, refreshes the bar and reposts itself every 1000 ms until
	 * the cancel methods remove it; HIDE_CONTROLER hides the bar once.
	 */
	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UPDATE_PROGRESS:
					int millSecond = mVideoView.getCurrentPosition();
					updatePlayedTime(millSecond);
					if (mVideoView != null) {
						this.sendEmptyMessageDelayed(UPDATE_PROGRESS,
								DELAY_MILLSSECONDS);
					} else {
						removeMessages(UPDATE_PROGRESS);
					}
					break;

				case HIDE_CONTROLER:

					hideControllerBar();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Shown when no cached file exists and there is no connection; OK stops the view and returns
	 * it to the mask.
	 */
	private void showOfflineMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(AppInfo.getStringIdentifier("offline_msg"));
		builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						stop();
						dialog.dismiss();

					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown for a failed movie the user tapped; OK calls stop(), which ends playback and shows the
	 * mask again.
	 */
	private void showVideoPlayErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(AppInfo
				.getStringIdentifier("util_viewer_alert_download_now_contents_not_use_message"));
		builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						stop();
						dialog.dismiss();

					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
