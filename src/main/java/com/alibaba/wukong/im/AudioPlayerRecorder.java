/*
 * Records voice to an AMR file with MediaRecorder, and plays local files or downloaded remote
 * audio with MediaPlayer, reporting to OnRecordListener and OnPlayListener through runnables
 * posted with CallbackUtils.runOnUiThread. A recording runs through record(), then a 66 ms timer
 * that samples amplitude and pushes the newest 50 samples, then stopRecord(), which hands over the
 * file path, all samples and the elapsed time. Playback is chosen by URI scheme: local paths go
 * straight to playLocalFile, and remote URLs become a Doraemon Request whose
 * DownloadResponseReceiver writes the body to one reused temp file and then plays it. playingUrl,
 * playListener and player are shared by all these paths, and starting playback stops any
 * recording, while record() stops any playback. requestUrls and pendingRequests, locked through
 * requestUrls, keep at most one download per URL in flight.
 */
package com.alibaba.wukong.im;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.audio.AudioMagician;
import com.alibaba.doraemon.audio.OnPlayListener;
import com.alibaba.doraemon.audio.OnRecordListener;
import com.alibaba.doraemon.audio.SampleConverter;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.request.ResponseReceiver;
import com.alibaba.doraemon.utils.CallbackUtils;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds both recorder and player state, and every download request it starts shares
 * the cacheClient and responseReceiver built in the constructor.
 */
@TargetApi(10)
public class AudioPlayerRecorder implements AudioMagician {

	/**
	 * TAG
	 */
	private static final String TAG = AudioPlayerRecorder.class.getSimpleName();

	/**
	 * Android application's context
	 */
	private Context mContext;

	/**
	 * 录音
	 */
	// android media recorder
	private MediaRecorder recorder = null;
	// recorded output file
	private File recordFile;
	// record listener
	private OnRecordListener recordListener;
	// record timer, fire every 66ms.
	private Timer recordTimer;
	// record timer-task
	private TimerTask recordTimerTask;
	// last recording start time
	private long recordStartTime = 0;

	// recording format config
	private int outputFormat = MediaRecorder.OutputFormat.AMR_NB;
	/**
	 * The bit rate and audio source are read on each record() call, so setRecordParams and
	 * setAudioSource affect only later recordings.
	 */
	private int bitRate = 5525;
	private int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

	// realtime amplitude samples
	private LinkedList<Integer> amplitudeSamples = new LinkedList<Integer>();
	/**
	 * Optional; when set, sampleAmplitude passes each raw getMaxAmplitude value through it before
	 * storing the sample.
	 */
	private SampleConverter sampleConverter = null;

	/**
	 * 播放
	 */
	// android media player
	private MediaPlayer player = null;
	// current playing url
	private String playingUrl;
	// play listener
	private OnPlayListener playListener;
	// download request cache client
	private AudioCacheClient cacheClient;
	// download response receiver
	private DownloadResponseReceiver responseReceiver;
	// play timer, fire period 150ms
	private Timer playTimer;
	// play timer-task;
	private TimerTask playTimerTask;
	// request audio URLs
	private final List<String> requestUrls = new ArrayList<String>();
	// request audio URLs and request pair
	private Map<String, Request> pendingRequests = new HashMap<String, Request>();
	// downloaded temp file handle
	private RandomAccessFile tempFileAccess = null;
	// downloaded temp file path
	private String tempFilePath;

	/**
	 * 构造函数.
	 * 
	 * @param context Android应用程序上下文.
	 */
	public AudioPlayerRecorder(Context context) {
		mContext = context;
		cacheClient = new AudioCacheClient();
		responseReceiver = new DownloadResponseReceiver();
		// Gives the Doraemon thread artifact an "AUDIO" group with a concurrency of 1; no task is
		// started here.
		com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
		thread.addThread2Group("AUDIO");
		thread.setGroupConcurrents(1);
	}

	@Override
	public void play(String urlKey, OnPlayListener listener) {
		// An empty key is only logged, and no callback fires for it.
		if (TextUtils.isEmpty(urlKey)) {
			DoraemonLog.d(TAG, "Url audio playing is null");
		} else {
			CommonUtils.throwExceptionNotMainThread();
			// Tears down any current player and recorder, so only one audio session is active
			// before the new listener and URL are stored.
			stopPlayback();
			stopRecord();

			playingUrl = urlKey;
			playListener = listener;

			// A position of -1 starts from the beginning, because negative positions skip seekTo.
			if (isLocalFile(urlKey)) {
				playLocalFile(urlKey, -1);
			} else {
				playRemoteUrl(urlKey, -1);
			}
		}
	}

	@Override
	public void pause(String urlKey) {
		CommonUtils.throwExceptionNotMainThread();
		// Ignored unless urlKey exactly equals the URL now playing, since compareTo returns 0 only
		// for identical strings.
		if (TextUtils.isEmpty(urlKey) || TextUtils.isEmpty(playingUrl) || urlKey.compareTo(playingUrl) != 0) {
			return;
		}

		// Only a playing player is paused, and its progress timer is cancelled so no progress
		// reports fire while paused; the listener gets state 3.
		if (player != null && player.isPlaying()) {
			player.pause();
			cancelPlayTimer();
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayStateListener(playingUrl, 3);
					}
				}
			});
		}
	}

	@Override
	public void resume(String urlKey) {
		CommonUtils.throwExceptionNotMainThread();
		if (TextUtils.isEmpty(urlKey) || TextUtils.isEmpty(playingUrl) || urlKey.compareTo(playingUrl) != 0) {
			return;
		}

		// Resume needs a fresh progress timer because pause cancelled the old one; the listener
		// gets state 5.
		if (player != null && !player.isPlaying()) {
			player.start();
			startPlayTimer();
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayStateListener(playingUrl, 5);
					}
				}
			});
		}
	}

	@Override
	public void seekTo(String urlKey, int pos, OnPlayListener listener) {
		if (TextUtils.isEmpty(urlKey)) {
			return;
		}

		CommonUtils.throwExceptionNotMainThread();
		// A different URL, or no player, means a fresh start at pos, just like play() with a seek;
		// otherwise the existing player seeks in place.
		if (TextUtils.isEmpty(playingUrl) || urlKey.compareTo(playingUrl) != 0 || player == null) {
			stopPlayback();
			stopRecord();

			playingUrl = urlKey;
			playListener = listener;

			if (isLocalFile(urlKey)) {
				playLocalFile(urlKey, pos);
			} else {
				playRemoteUrl(urlKey, pos);
			}
		} else {
			// cancelPlayTimer has to run before startPlayTimer, because startPlayTimer overwrites
			// the timer fields and a timer left running would keep firing with no reference left
			// to cancel it.
			if (player.isPlaying()) {
				player.pause();
				cancelPlayTimer();
				player.seekTo(pos);
				startPlayTimer();
				player.start();
			} else {
				player.seekTo(pos);
				startPlayTimer();
				player.start();
			}
		}
	}

	@Override
	public void preDownloadAudio(String url) {
		if (TextUtils.isEmpty(url))
			return;

		// Local paths need no download, so they are skipped before the thread check.
		if (isLocalFile(url)) {
			return;
		}

		CommonUtils.throwExceptionNotMainThread();
		// Holding the requestUrls lock makes the check-and-add atomic against playRemoteUrl and
		// the receiver, so each URL has at most one pending request.
		synchronized (requestUrls) {
			if (requestUrls.contains(url)) {
				return;
			}
			Request audioRequest = (Request) Doraemon.getArtifact("REQUEST");
			requestUrls.add(url);
			pendingRequests.put(url, audioRequest);

			// The first tag key carries the seek position (-1 here) and the second carries the
			// pre-download flag (true). onRequestFinsh reads both back and skips playback when the
			// flag is true, unless playRemoteUrl later changes these tags on this same pending
			// request.
			audioRequest.setCacheKey(url).setCacheClient(cacheClient).setRequestUrl(url).setPriority(Priority.LOW).setTag(537986566, -1)
					.setTag(537986823, true).setResponseReceiver(responseReceiver);
			audioRequest.start();
		}
	}

	@Override
	public void stop(String url) {
		CommonUtils.throwExceptionNotMainThread();
		// Does nothing unless url is the one currently playing.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(playingUrl) || url.compareTo(playingUrl) != 0) {
			return;
		}

		stopPlayback();
	}

	@Override
	public String record(OnRecordListener listener) {
		String recordPath = null;
		CommonUtils.throwExceptionNotMainThread();

		String filePath = null;
		stopPlayback();
		try {
			// When a recorder already exists, this block is skipped and null is returned without
			// replacing recordListener or firing any callback.
			if (recorder == null) {
				recordListener = listener;
				// MediaRecorder needs its setup in this order: audio source, output format,
				// encoder, output file, then prepare and start.
				recorder = new MediaRecorder();
				// 设置录音来源
				recorder.setAudioSource(audioSource);
				recorder.setAudioEncodingBitRate(bitRate);
				// 设置存储的文件格式
				recorder.setOutputFormat(outputFormat);
				// 设置录音编码
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				// 设置错误监听器
				recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						// On a recorder error it stops, releases and clears the recorder and its
						// sampling state, then reports error code 3 and drops the listener, so a
						// later stopRecord finds no recorder.
						DoraemonLog.d(TAG, "MediaRecorder error type:" + what + " extra-code:" + extra);
						mr.stop();
						mr.release();
						recorder = null;
						cancelRecordTimer();
						amplitudeSamples.clear();
						CallbackUtils.runOnUiThread(new Runnable() {
							public void run() {
								if (recordListener != null) {
									recordListener.onRecordErrorListener(3);
									recordListener = null;
								}
							}
						});
					}
				});
				// 设置输出文件
				recordFile = createRecordFile();
				recorder.setOutputFile(recordFile.getAbsolutePath());
				recorder.prepare();
				recorder.start();
				// The start time is taken after start(), and both the sample notifications and the
				// final duration are measured from it.
				recordStartTime = System.currentTimeMillis();
				startRecordTimer();
				if (recordFile != null) {
					filePath = recordFile.getAbsolutePath();
				}
				// Copied into a final local so the anonymous Runnable can capture it.
				final String finalPath = filePath;
				CallbackUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (recordListener != null) {
							recordListener.onRecordStart(finalPath);
						}
					}
				});
			}
			recordPath = filePath;
		} catch (final RuntimeException e) {
			// Covers state errors from MediaRecorder setup or start: it resets and releases the
			// recorder, deletes the partial file and reports code 3. The IOException branch below,
			// reached when prepare() fails, does the same but reports code 1.
			e.printStackTrace();
			cancelRecordTimer();
			amplitudeSamples.clear();
			if (recorder != null) {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
			if (recordFile != null) {
				recordFile.delete();
				recordFile = null;
			}
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (recordListener != null) {
						recordListener.onRecordErrorListener(3);
						recordListener = null;
					}
				}
			});
		} catch (final IOException e) {
			e.printStackTrace();
			cancelRecordTimer();
			amplitudeSamples.clear();
			if (recorder != null) {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
			if (recordFile != null) {
				recordFile.delete();
				recordFile = null;
			}
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (recordListener != null) {
						recordListener.onRecordErrorListener(1);
						recordListener = null;
					}
				}
			});
		}

		return recordPath;
	}

	@Override
	public void stopRecord() {
		CommonUtils.throwExceptionNotMainThread();
		try {
			// The timer is cancelled first so no sampling tick runs against a recorder that is
			// stopping.
			cancelRecordTimer();
			if (recorder != null) {
				// MediaRecorder.stop() can throw RuntimeException, for example when called right
				// after start; the catch then deletes the file and reports code 3.
				recorder.stop();
				final long duration = System.currentTimeMillis() - recordStartTime;
				// The finally block clears amplitudeSamples right after this, so the posted
				// callback needs its own copy. Duration is now minus the start time, for example
				// 4500 - 1000 = 3500 ms.
				final ArrayList<Integer> allSamples = new ArrayList<Integer>(1200);
				allSamples.addAll(amplitudeSamples);
				CallbackUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Completion is delivered once, because the listener and file are cleared
						// after the call.
						if (recordListener != null && recordFile != null) {
							recordListener.onRecordCompleted(recordFile.getAbsolutePath(), allSamples, duration);
							recordListener = null;
							recordFile = null;
						}
					}
				});
			}
		} catch (RuntimeException e) {
			// 异常文件删除
			e.printStackTrace();
			if (recordFile != null) {
				recordFile.delete();
				recordFile = null;
			}
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (recordListener != null) {
						recordListener.onRecordErrorListener(3);
						recordListener = null;
					}
				}
			});
		} finally {
			// The recorder is released on both the success path and the error path, and the sample
			// list is emptied for the next recording.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			amplitudeSamples.clear();
		}
	}

	@Override
	public AudioMagician setRecordParams(int bitRate, int outputFormat) {
		CommonUtils.throwExceptionNotMainThread();
		// The encoder stays AMR_NB whatever output format is set here.
		this.bitRate = bitRate;
		this.outputFormat = outputFormat;
		return this;
	}

	@Override
	public AudioMagician setAudioSource(int audioSource) {
		CommonUtils.throwExceptionNotMainThread();
		this.audioSource = audioSource;
		return this;
	}

	@Override
	public AudioMagician setSampleConverter(SampleConverter converter) {
		CommonUtils.throwExceptionNotMainThread();
		this.sampleConverter = converter;
		return this;
	}

	@Override
	public void update2RemoteUrl(final String filePath, final String url) {
		if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(url))
			return;

		// Runs the copy on the thread artifact's group named by TAG, with a concurrency of 1.
		com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
		thread.addThread2Group(TAG);
		thread.setGroupConcurrents(1);
		thread.start(new Runnable() {
			@Override
			public void run() {
				// Reads the whole file into memory in 2048-byte chunks (a 5000-byte file reads
				// 2048, 2048, 904, then -1), stores it in the audio cache under url, then deletes
				// the local file; on an IOException nothing is cached and the file stays.
				Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
				FileInputStream inputStream = null;
				ByteArrayOutputStream outputStream = null;
				File file = new File(filePath);
				try {
					inputStream = new FileInputStream(file);
					outputStream = new ByteArrayOutputStream();
					byte[] buf = new byte[2048];
					while (true) {
						int read = inputStream.read(buf, 0, 2048);
						if (read == -1) {
							break;
						}
						outputStream.write(buf, 0, read);
					}
					cache.write(url, outputStream.toByteArray(), null);
					file.delete();
				} catch (IOException e) {
					// 文件读入内容异常
					e.printStackTrace();
				} finally {
					// Both streams are closed whether the copy succeeded or not, and a failure
					// while closing is only logged.
					try {
						if (inputStream != null)
							inputStream.close();
						if (outputStream != null)
							outputStream.close();
					} catch (IOException e) {
						DoraemonLog.e(TAG, CommonUtils.getStackMsg(e));
					}
				}
			}
		});
	}

	@Override
	public void update2RemoteUrl(final byte[] contents, final String url) {
		if (contents == null || TextUtils.isEmpty(url))
			return;

		com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
		thread.addThread2Group(TAG);
		thread.setGroupConcurrents(1);
		thread.start(new Runnable() {
			@Override
			public void run() {
				// The bytes go straight into the audio cache under url, with no file involved.
				Cache cache = (Cache) Doraemon.getArtifact("AUDIOCACHE");
				cache.write(url, contents, null);
			}
		});
	}

	/**
	 * 判断该URL是否为本地文件
	 * 
	 * @param urlKey 需要判断的字符串
	 * 
	 * @return true-value本地文件;false-value远程URL
	 */
	private boolean isLocalFile(String urlKey) {
		// A string with no scheme, such as "/sdcard/a.amr", parses with a null scheme and counts
		// as local, as do file: and content: URIs; any other scheme, such as http:, is downloaded.
		Uri uri = Uri.parse(urlKey);
		String scheme = uri.getScheme();
		if (TextUtils.isEmpty(scheme) || scheme.compareTo("file") == 0 || scheme.compareTo("content") == 0) {
			return true;
		}

		return false;
	}

	/**
	 * 播放本地音频文件
	 * 
	 * @param filePath 本地文件路径
	 * @param seekToPos set the resume position of the media file.if the position is less then 0, then the function
	 *            seekTo() will never be called.
	 */
	private void playLocalFile(String filePath, int seekToPos) {
		// Plays synchronously: prepare() blocks until the player is ready, and then the seek, the
		// timer and start() follow on the calling thread.
		FileInputStream fis = null;
		try {
			player = new MediaPlayer();
			player.reset();
			// MediaPlayer lets the caller close the descriptor once setDataSource returns, which
			// the finally block does after prepare().
			fis = new FileInputStream(filePath);
			if (fis.getFD() != null) {
				player.setDataSource(fis.getFD());
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						CallbackUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (playListener != null) {
									playListener.onPlayStateListener(playingUrl, 1);
								}
							}
						});
					}
				});
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						CallbackUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (playListener != null) {
									playListener.onPlayStateListener(playingUrl, 6);
									playListener = null;
								}
								playingUrl = null;
							}
						});
						cancelPlayTimer();
						stopPlayback();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						DoraemonLog.d(TAG, "MediaPlayer error type:" + what + " extra-code:" + extra);
						CallbackUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (playListener != null) {
									playListener.onPlayErrorListener(playingUrl, 3);
									playListener = null;
								}
								playingUrl = null;
							}
						});
						cancelPlayTimer();
						stopPlayback();
						return false;
					}
				});
				player.prepare();
				if (seekToPos >= 0) {
					player.seekTo(seekToPos);
				}
				// The timer starts before start(); notifyPlayProgress skips any tick until the
				// player is playing with a position above 0.
				startPlayTimer();
				player.start();
			} else {
				// Error code 5 is reported when no file descriptor is available.
				CallbackUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (playListener != null) {
							playListener
									.onPlayErrorListener(playingUrl, 5);
							playListener = null;
						}
						playingUrl = null;
					}
				});
				player = null;
			}
		} catch (IllegalArgumentException e) {
			// 文件路径非法
			e.printStackTrace();
			// IllegalArgumentException, SecurityException and IllegalStateException report code 2,
			// and IOException, which includes a missing file, reports code 1; each drops the
			// player reference.
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayErrorListener(playingUrl, 2);
						playListener = null;
					}
					playingUrl = null;
				}
			});
			player = null;
		} catch (SecurityException e) {
			// 读取文件权限丢失
			e.printStackTrace();
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayErrorListener(playingUrl, 2);
						playListener = null;
					}
					playingUrl = null;
				}
			});
			player = null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayErrorListener(playingUrl, 2);
						playListener = null;
					}
					playingUrl = null;
				}
			});
			player = null;
		} catch (IOException e) {
			// 从文件流加载文件时读写失败
			e.printStackTrace();
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayErrorListener(playingUrl, 1);
						playListener = null;
					}
					playingUrl = null;
				}
			});
			player = null;
		} finally {
			// The stream is closed on every path, including after a successful prepare().
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 远程音频URL播放
	 * 
	 * @param urlString 远程URL
	 * @param seekToPos set the resume position of the media file.if the position is less then 0, then the function
	 *            seekTo() will never be called.
	 */
	private void playRemoteUrl(String urlString, int seekToPos) {
		Request audioRequest = (Request) Doraemon.getArtifact("REQUEST");
		synchronized (requestUrls) {
			// If the URL is already downloading, for example through preDownloadAudio, the
			// existing request is given this seek position and a false pre-download flag, so the
			// receiver plays it when it finishes.
			if (requestUrls.contains(urlString)) {
				audioRequest = pendingRequests.get(urlString);
				if (audioRequest != null) {
					audioRequest.setTag(537986566, seekToPos);
					audioRequest.setTag(537986823, false);
				}

				return;
			} else {
				requestUrls.add(urlString);
				pendingRequests.put(urlString, audioRequest);
			}
		}

		// Tags are set outside the lock; the URL is already registered, so a concurrent caller
		// will retarget this request rather than start another.
		audioRequest.setCacheKey(urlString).setCacheClient(cacheClient).setRequestUrl(urlString)
				.setPriority(Priority.LOW).setTag(537986566, seekToPos)
				.setTag(537986823, false).setResponseReceiver(responseReceiver);
		audioRequest.start();
	}

	/**
	 * 停止音频播放和释放相关资源.
	 */
	private void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			cancelPlayTimer();
			// State 2 goes to whichever listener is set when the runnable runs, and playingUrl is
			// cleared then, not right away.
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (playListener != null) {
						playListener.onPlayStateListener(playingUrl, 2);
						playListener = null;
					}
					playingUrl = null;
				}
			});
			player = null;
		}
	}

	/**
	 * 创建播放通知的定时器(周期150ms)
	 */
	private void startPlayTimer() {
		// Overwrites both timer fields, so any running play timer must be cancelled before calling
		// this.
		playTimer = new Timer("VoicePlayer");
		playTimerTask = new TimerTask() {
			@Override
			public void run() {
				notifyPlayProgress();
			}
		};
		// The first tick fires at once, then every 150 ms, on the Timer's own thread;
		// notifyPlayProgress moves the report to the UI thread.
		playTimer.schedule(playTimerTask, 0, 150);
	}

	/**
	 * 音频播放进度通知
	 */
	private void notifyPlayProgress() {
		CallbackUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Reports only while playing with a known duration and a position above 0, for
					// example 1500 of 6000 ms; any exception from the player is caught and logged.
					if (playListener != null
							&& player != null
							&& player.isPlaying()
							&& player.getDuration() > 0
							&& player.getCurrentPosition() > 0) {
						playListener.onProgressListener(playingUrl, player.getCurrentPosition(), player.getDuration());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 取消播放定时器;
	 */
	public void cancelPlayTimer() {
		// Fields are nulled after cancelling, so repeated calls do nothing.
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
		if (playTimerTask != null) {
			playTimerTask.cancel();
			playTimerTask = null;
		}
	}

	/**
	 * 创建实时录音采样定时器(周期66ms)
	 */
	private void startRecordTimer() {
		// Each 66 ms tick samples first and then notifies, so every notification includes the
		// newest sample.
		recordTimer = new Timer("VoiceRecorderSample");
		recordTimerTask = new TimerTask() {
			@Override
			public void run() {
				sampleAmplitude();
				notifyRecordSamples();
			}
		};
		recordTimer.schedule(recordTimerTask, 0, 66);
	}

	/**
	 * recording amplitude sampling
	 */
	private void sampleAmplitude() {
		if (recorder != null) {
			try {
				// getMaxAmplitude returns the peak since its previous call, so each stored sample
				// covers about one tick.
				int amplitude = recorder.getMaxAmplitude();
				if (sampleConverter != null) {
					amplitude = sampleConverter.convertTo(amplitude);
				}
				amplitudeSamples.add(Integer.valueOf(amplitude));
			} catch (RuntimeException e) {
				// The recorder may already be in an invalid state; this sample is dropped.
				e.printStackTrace();
			}
		}
	}

	/**
	 * recording amplitude sample result notify.
	 */
	private void notifyRecordSamples() {
		// Sends at most the newest 50 samples: with 120 stored, subList(70, 120) is copied. The
		// copy is made on the timer thread so the UI callback gets a fixed list along with the
		// elapsed milliseconds.
		final LinkedList<Integer> instantSamples = new LinkedList<Integer>();
		try {
			if (amplitudeSamples.size() <= 50) {
				instantSamples.addAll(amplitudeSamples);
			} else {
				int cnt = amplitudeSamples.size();
				instantSamples.addAll(amplitudeSamples.subList(cnt - 50, cnt));
			}
			final long samplDuration = System.currentTimeMillis() - recordStartTime;
			CallbackUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (recordListener != null) {
						recordListener.notifySampleResult(samplDuration, instantSamples);
					}
				}
			});
		} catch (IndexOutOfBoundsException e) {
			// The sample list may be cleared concurrently by another thread.
			e.printStackTrace();
		}
	}

	/**
	 * 取消实时录音定时器
	 */
	private void cancelRecordTimer() {
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}
		if (recordTimerTask != null) {
			recordTimerTask.cancel();
			recordTimerTask = null;
		}
	}

	/**
	 * 创建录音输出文件
	 * 
	 * @return 音频输出文件句柄
	 */
	private File createRecordFile() {
		// Prefers a doraemon_records folder under external storage when it is mounted, and
		// otherwise under the app's private files directory.
		File dir = null;
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			String sdcardPath = null;
			// getExternalFilesDir exists from API 8; older versions use the external storage root.
			if (Build.VERSION.SDK_INT >= 8) {
				File sdcardFile = mContext.getExternalFilesDir("");
				if (sdcardFile != null) {
					sdcardPath = sdcardFile.getAbsolutePath();
					if (TextUtils.isEmpty(sdcardPath)) {
						sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				}
			} else {
				sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			// 录音文件先存放在sdcard上
			dir = new File(sdcardPath, "doraemon_records");
			// 创建路径失败则置位null
			if (!dir.isDirectory() && !dir.mkdirs()) {
				dir = null;
			}
		}
		if (dir == null) {
			// 录音文件不行的话存放在Android应用的私有目录
			String privatePath = mContext.getFilesDir().getAbsolutePath();
			dir = new File(privatePath, "doraemon_records");
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
		}

		// Names follow record<currentTimeMillis>.amr, so a new file is made for each recording.
		File file = new File(dir, "record" + System.currentTimeMillis() + ".amr");
		return file;
	}

	/**
	 * 下载数据响应接收器
	 * 
	 */
	class DownloadResponseReceiver implements ResponseReceiver {

		@Override
		public void onRequestStarted(final Request request) {
		}

		@Override
		public void onRequestFinsh(Request request, final Response response) {
			// The cache key is the URL set by playRemoteUrl or preDownloadAudio, and the two tags
			// come back as a boxed Integer position and a Boolean flag.
			final String urlKey = request.getCacheKey();
			final int pos = (Integer) request.getTag(537986566);
			boolean preDownload = (Boolean) request.getTag(537986823);
			// Removing the URL under the lock lets a later request for the same URL start a new
			// download.
			synchronized (requestUrls) {
				requestUrls.remove(urlKey);
				pendingRequests.remove(urlKey);
			}

			// Nothing plays for pre-downloads, or when the current URL is no longer this one.
			if (preDownload || (playingUrl == null || playingUrl.compareTo(urlKey) != 0)) {
				return;
			}

			/**
			 * 用异步调用方式来播放下载的音频
			 */
			if (response.isSuccess()) {
				if (response.getResponseBody() != null) {
					// Locking the outer instance orders the writes to the single shared temp file:
					// the first download creates it, and later ones truncate it with setLength(0)
					// and overwrite it.
					synchronized (AudioPlayerRecorder.this) {
						try {
							if (tempFileAccess == null) {
								File file = File.createTempFile("doraemon_audio", "amr");
								tempFileAccess = new RandomAccessFile(file, "rw");
								tempFileAccess.write(response.getResponseBody().toBytes());
								// sync() pushes the bytes to storage before the UI thread opens
								// the path with a FileInputStream.
								tempFileAccess.getFD().sync();
								tempFilePath = file.getAbsolutePath();
							} else {
								tempFileAccess.setLength(0);
								tempFileAccess.write(response.getResponseBody().toBytes());
								tempFileAccess.getFD().sync();
							}
							CallbackUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// playingUrl is checked again on the UI thread, because play
									// or stop may have changed it while the file was being
									// written.
									if (playingUrl != null && playingUrl.compareTo(urlKey) == 0) {
										playLocalFile(tempFilePath, pos);
									}
								}
							});
						} catch (final IOException e) {
							/**
							 * caused by File.createTempFile or RandomAccessFile:write or File handle synchronize
							 */
							CallbackUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (playListener != null) {
										playListener.onPlayErrorListener(playingUrl, 1);
										playListener = null;
									}
									playingUrl = null;
								}
							});
							e.printStackTrace();
						}
					}
				}
			} else {
				// A failed download reports error code 4; a successful response with a null body
				// reports nothing.
				DoraemonLog.e(TAG, "request url " + playingUrl + " failed :" + response.getErrorDescription());
				CallbackUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (playListener != null) {
							playListener.onPlayErrorListener(playingUrl, 4);
							playListener = null;
						}
						playingUrl = null;
					}
				});
			}

		}

		@Override
		public void onProgressChange(Request request, long totalSize, long downloadSize) {

		}

	}

}
