/*
 * Plays one video, given by a URL extra, with ExoPlayer. It shows the video's first frame as a
 * cover until playback begins and keeps a seek bar in step with the playing position. onCreate
 * builds the player with a custom buffer control, then attaches the listeners, the seek bar
 * handler and the 50 ms polling timer, in that order. The timer field is shared by the polling
 * started in initTimeBar and by the seek bar callbacks, which cancel and replace it while the user
 * drags. onDestroy releases the player and ends the timer.
 */
package com.example.phonecase.phonecase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.phonecase.phonecase.filter.StatusBarCompat;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends FragmentActivity {

    ExoPlayer player;
    StyledPlayerView mStyledPlayerView;
    ImageView ivVideoPic;
    ImageView imgPlay;
    SeekBar mSeekBar;
    Timer timer;
    ImageView back;

    /**
     * Launches the player with the path stored under the "url" extra that onCreate reads. A null
     * or empty path returns without starting anything. The isLocal flag travels as its own extra.
     */
    public static void start(Context context, String path,boolean isLocal) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", path);
        intent.putExtra("isLocal", isLocal);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mStyledPlayerView = findViewById(R.id.exoView);
        ivVideoPic = findViewById(R.id.iv_video_pic);
        imgPlay = findViewById(R.id.img_play);
        back = findViewById(R.id.back);
        mSeekBar = findViewById(R.id.seek_bar);

        //设置当前页面状态栏颜色
        StatusBarCompat.compat(VideoPlayerActivity.this, Color.BLACK);
        //设置当前页面状态栏白色字体
        StatusBarCompat.setLightStatusBar(getWindow(), false);

        //播放器预加载逻辑初始化
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(2000, //当前点以后的最小持续时间
                        11 * 1000, //当前点以后的最大持续时间
                        500, //当前点开始播放所需缓存的最小持续时间
                        2000 //因缓冲完成之后的重新缓冲所需缓存的最小持续时间
                ).build();

        player = new SimpleExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        mStyledPlayerView.setPlayer(player);

        // Stays disabled until onIsPlayingChanged reports playback, because only then is the
        // duration known and set as the bar's maximum.
        mSeekBar.setEnabled(false);

        //添加需要播放的视频
        String url = getIntent().getStringExtra("url");
        MediaItem mediaItem = MediaItem.fromUri(url);
        player.setMediaItem(mediaItem);
        Log.e("wjc,", "" + System.currentTimeMillis());

        // The cover image is requested only for a non-empty url. It stays visible until playback
        // starts, when the listener hides it.
        if (url != null && !url.isEmpty()) {
            loadVideoFirst(VideoPlayerActivity.this, url, ivVideoPic);
        }

        player.prepare();
        Log.e("wjc,", "" + System.currentTimeMillis());

        //表示视频加载完后是否准备好了播放
        player.setPlayWhenReady(true);

        player.addListener(new Player.Listener() {

            @Override
            public void onTimelineChanged(Timeline timeline, @Player.TimelineChangeReason int reason) {
                Log.e("wjc", reason + " reason");
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Log.e("wjc", "reason" + reason);
                // Seeks and other jumps move the bar at once instead of waiting for the next 50 ms
                // poll.
                mSeekBar.setProgress((int) player.getCurrentPosition());
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Log.e("wjc", isPlaying + " isPlaying");
                //播放视频后，隐藏面
                if (isPlaying) {
                    ivVideoPic.setVisibility(View.GONE);
                    imgPlay.animate().alpha(0.0F).start();
                    // Progress and max are both in milliseconds, so a bar position maps straight
                    // to a seek target. For a 90 s clip the max is 90000, and a drag to the middle
                    // seeks to 45000.
                    mSeekBar.setMax((int) player.getDuration());
                    mSeekBar.setEnabled(true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("info", "error.type = " + error.errorCode);
                switch (error.errorCode) {
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.e("exoplayer", "playbackState = " + playbackState + " playWhenReady = " + playbackState);
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.e("wjc", "空闲");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.e("wjc", "缓冲中");
                        break;
                    case Player.STATE_READY:
                        Log.e("wjc", "准备好");
                        break;
                    case Player.STATE_ENDED:
                        // At the end the clip is rewound to the start and paused, and the play
                        // icon and back button are shown, so the next tap on the icon plays it
                        // again from the beginning.
                        back.setVisibility(View.VISIBLE);
                        Log.e("wjc", "结束");
                        imgPlay.animate().alpha(1.0f).start();
                        player.seekTo(0);
                        mSeekBar.setProgress(0);
                        player.pause();
                        break;
                }
            }
        });

        player.play();


        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Dragging pauses playback and stops the poll, so the poll does not move the
                    // thumb under the user's finger. A cancelled Timer cannot take new tasks, so a
                    // fresh one is made for onStopTrackingTouch to schedule on.
                    player.pause();
                    timer.cancel();
                    timer = new Timer();
                }

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null) {
                    // Restarts the poll at once and then every 50 ms. A TimerTask runs on the
                    // timer's own thread, so each update is handed to the UI thread. This task
                    // cancels the timer once the position reaches the duration.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (player != null) {
                                        mSeekBar.setProgress((int) player.getCurrentPosition(), true);
                                        if (player.getCurrentPosition() >= player.getDuration()) {
                                            timer.cancel();
                                        }
                                    }
                                }
                            });
                        }
                    }, 0, 50);
                    // The bar value is already a position in milliseconds, so it is passed
                    // unchanged.
                    player.seekTo(seekBar.getProgress());
                    player.play();
                }
            }
        });

        //点击视频的时候, 触发暂停/播放事件
        mStyledPlayerView.getVideoSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the video toggles play and pause. The play icon fades in while paused
                // and out while playing, the same rule the icon's own click handler keeps, so both
                // agree whichever one is tapped.
                if (player.isPlaying()) {
                    player.pause();
                    imgPlay.animate().alpha(1.0f).start();
                } else {
                    player.play();
                    imgPlay.animate().alpha(0.0f).start();
                }
            }
        });

        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!player.isPlaying()) {
                    player.play();
                    imgPlay.animate().alpha(0.0f).start();
                } else {
                    player.pause();
                    imgPlay.animate().alpha(1.0f).start();
                }

            }
        });

        initTimeBar();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerActivity.this.finish();
            }
        });

    }

    /**
     * Starts the position poll: every 50 ms, with no initial delay, the current position is copied
     * to the seek bar on the UI thread. If reading the player throws, the timer is cancelled and
     * replaced with an idle one, which ends polling.
     */
    private void initTimeBar() {
        timer = new Timer();
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mSeekBar == null && player != null){
                            return;
                        }
                        try {
                            Log.e("wjc,", player.getCurrentPosition() + "");
                            // The second argument animates the thumb to the new value.
                            mSeekBar.setProgress((int) player.getCurrentPosition(), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (timer != null) {
                                timer.cancel();
                                timer = new Timer();
                            }

                        }
                    }
                });

            }
        }, 0, 50);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping and releasing frees the player's decoders and buffers. The field is set to null
        // so the player != null checks in the seek bar and timer callbacks skip further work.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // Ends the polling thread; null keeps a poll already queued from making a new timer.
        timer.cancel();
        timer = null;
    }

    /**
     * Decodes the frame at time 0 of the video at url and shows it centred inside imageView.
     * DiskCacheStrategy.ALL caches both the source and the decoded result, so a later load of the
     * same url can come from disk.
     */
    public static void loadVideoFirst(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .frame(0)
                                .centerInside()
                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                .load(url).into(imageView);
    }
}
