/*
 * Backs a list of voice-message bubbles whose width follows the clip duration. Tapping a bubble
 * starts an icon animation, then downloads the clip to files/TestRecord/ on a worker thread, and
 * messageHandler plays it on the UI thread. Long-pressing asks for confirmation, sends a server
 * delete, and removes the row when the reply is "1". All rows share one MediaPlayer, playingPath,
 * one Timer/TimerTask pair and one PlayIconHandler, so only one clip plays and one icon animates
 * at a time.
 */
package com.yw.audio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.utils.Ellipsizer;
import app.utils.WebRequest;

import com.yw.views.BottomMessageDialog;
import com.yw.views.ToastUtil;

import com.yw.yuntrack.App;
import com.yw.yuntrack.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecordAdapter extends BaseAdapter {

    /**
     * A single player for every row, so starting one clip stops whatever another row was playing.
     */
    private MediaPlayer player=new MediaPlayer();
    private List<VoiceRecord> records;
    private Activity activity;
    private LayoutInflater inflater;
    BottomMessageDialog deleteDialog;
    /**
     * The same code is passed to WebRequest and compared in onResponse; replies carrying any other
     * code are ignored.
     */
    int requestCode=1;
    /**
     * An empty string means nothing is playing; playRecord compares against it to toggle a clip
     * off when its row is tapped again.
     */
    String playingPath="";

    Timer animTimer=null;
    TimerTask animTimerTask=null;
    int animFrame=1;
    PlayIconHandler iconHandler=null;

    public VoiceRecordAdapter(Activity activity, List<VoiceRecord> records) {
        this.records = records;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    private void confirmDelete(int position){
        // Cancelling the previous dialog keeps at most one confirmation open.
        if(deleteDialog!=null)deleteDialog.cancel();
        deleteDialog=new BottomMessageDialog(activity,2131427642);
        deleteDialog.show();
        deleteDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebRequest webRequest=new WebRequest(activity,requestCode,true,"DelDeviceVoice");
                HashMap<String,Object> params=new HashMap<>();
                // The id string is parsed as an integer, so a non-numeric id throws
                // NumberFormatException here.
                params.put("VoiceID",Integer.valueOf(records.get(position).getId()));
                webRequest.setResponseListener(new WebRequest.ResponseListener() {
                    @Override
                    public void onResponse(String method, int code, String result) {
                        if(code==requestCode) {
                            // Only the exact reply "1" counts as success; the row is then removed
                            // from the shared list and the view refreshed.
                            if (result.equals("1")) {
                                ToastUtil.showResText(R.string.msg_delete_success).show();
                                records.remove(position);
                                notifyDataSetChanged();
                            } else {
                                ToastUtil.showResText(R.string.msg_delete_false).show();
                            }
                        }
                    }
                });
                webRequest.execute(params);
                // The dialog closes as soon as the request is sent, without waiting for the reply.
                deleteDialog.dismiss();
            }
        });

    }



    /**
     * Cancels any running tick, then sends what=3 to the old handler so the previously animated
     * row returns to its idle icon before a new handler takes over.
     */
    private void startPlayAnimation(ImageView imageView,boolean isRight){
        stopAnimation();
        animTimer=new Timer();
        if(iconHandler!=null){
            Message message=new Message();
            message.what=3;
            iconHandler.sendMessage(message);
        }

        // The Handler is built here on the UI thread (from onClick), so timer-thread messages
        // update the ImageView on that thread.
        iconHandler=new PlayIconHandler(imageView,isRight);

        animTimerTask=new TimerTask() {
            // The first ticks can arrive while the download is still running, so the timer stops
            // itself only after playback has been seen and then ended; until then each idle tick
            // just shows the idle frame.
            public boolean wasPlaying=false;
            @Override
            public void run() {
                if(player.isPlaying()){
                    wasPlaying=true;
                    // animFrame cycles through 0..2 and persists across rows, e.g. from 1 the
                    // ticks give 2, 0, 1, 2.
                    animFrame=(animFrame+1)%3;
                    Message message=new Message();
                    message.what=animFrame;
                    iconHandler.sendMessage(message);
                }else{
                    Message message=new Message();
                    message.what=3;
                    iconHandler.sendMessage(message);
                    if(wasPlaying) {
                        stopAnimation();
                    }
                }
            }
        };
        // First tick immediately, then every 500 ms.
        animTimer.schedule(animTimerTask,0,500);

    }

    /**
     * Maps what 0 and 1 to animation1, 2 to animation3, and any other value, including 3, to
     * animation4, the same idle image getView sets.
     */
    class PlayIconHandler extends Handler {
        ImageView icon;boolean mirrored=false;
        public PlayIconHandler(ImageView icon,boolean isRight){
            this.icon=icon;
            this.mirrored=!isRight;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    if(!mirrored){
                        icon.setImageResource(R.drawable.yw_icon_animation1);
                    }else{
                        icon.setImageResource(R.drawable.yw_icon_animation1);
                    }
                    break;
                case 1:
                    if(!mirrored){
                        icon.setImageResource(R.drawable.yw_icon_animation1);
                    }else{
                        icon.setImageResource(R.drawable.yw_icon_animation1);
                    }
                    break;
                case 2:
                    if(!mirrored){
                        icon.setImageResource(R.drawable.yw_icon_animation3);
                    }else{
                        icon.setImageResource(R.drawable.yw_icon_animation3);
                    }
                    break;
                default:
                    if(!mirrored){
                        icon.setImageResource(R.drawable.yw_icon_animation4);
                    }else{
                        icon.setImageResource(R.drawable.yw_icon_animation4);
                    }
            }
        }
    }

    /**
     * For the path already held, it stops playback if running and clears playingPath. For a new
     * path, it stops, resets, prepares synchronously and starts. Any exception is printed and
     * swallowed, leaving playingPath as it was.
     */
    private void playRecord(String path){
        try{
            if(playingPath.equals(path)){
                if(player.isPlaying()) {
                    player.stop();
                    playingPath="";
                }
            }else {
                if (player.isPlaying()) player.stop();
                // MediaPlayer accepts setDataSource only in the Idle state, which reset returns it
                // to from started, stopped or completed.
                player.reset();
                player.setDataSource(path);
                player.prepare();
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Clearing on completion makes the next tap on the same clip take the play
                        // branch, not the stop toggle.
                        playingPath="";
                    }
                });
                playingPath=path;
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Also called from the timer thread, at the end of playback.
     */
    private void stopAnimation(){
            if(animTimer!=null){
                animTimer.cancel();
                animTimer=null;
            }
        if(animTimerTask!=null){
                animTimerTask.cancel();
                animTimerTask=null;
            }
        }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        VoiceRecord record=records.get(position);
        boolean isRight=record.isRight();
        View view;
        if(isRight) {
            view = inflater.inflate(R.layout.yw_audio_item_right,null);
        }else{
            view = inflater.inflate(R.layout.yw_audio_item_left,null);
        }
        final ViewHolder holder=new ViewHolder();
        holder.titleView=(TextView)view.findViewById(R.id.tv_audio_title);
        holder.playIcon=(ImageView)view.findViewById(R.id.iv_play_icon);
        holder.waveIcon=(ImageView)view.findViewById(R.id.iv_input_wave);
        holder.durationView = (TextView) view.findViewById(R.id.tv_audio_duration);
        holder.infoView = (TextView) view.findViewById(R.id.noticeView);
        holder.container=(RelativeLayout)view.findViewById(R.id.message_container);
        holder.isRight=isRight;

        holder.infoView.setText(Ellipsizer.ellipsize(4,""));
        holder.titleView.setText(record.getTitle());
        holder.playIcon.setImageBitmap(null);
        if(holder.isRight){
            holder.playIcon.setImageResource(R.drawable.yw_icon_animation4);
        }else{
            holder.playIcon.setImageResource(R.drawable.yw_icon_animation4);
        }
        // Non-numeric durations throw NumberFormatException here.
        int duration = Integer.valueOf(record.getDuration());
        holder.container.setTag(record.getUrl());
        if(holder.container!=null && holder.container.getTag().equals(record.getUrl())){
            ViewGroup.LayoutParams layoutParams = holder.container.getLayoutParams();
            // bubble width grows with the duration, clamped to 200..450
            int width=duration*50;
            // duration*50 clamped to 200..450, e.g. 3 gives 150 and so 200, 6 gives 300, 10 gives
            // 500 and so 450.
            if(width>450){
                layoutParams.width = 450;
            }else if(width<200){
                layoutParams.width =200;
            }else{
                layoutParams.width =width;
            }
            holder.container.setLayoutParams(layoutParams);
        }

        holder.playIcon.setTag(record.getUrl());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The animation starts before the download, so the icon shows the idle frame until
                // the player is actually playing.
                startPlayAnimation(holder.playIcon,holder.isRight);
                // The download runs off the UI thread because Android forbids network IO there;
                // the result goes back through messageHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message=new Message();
                        // The file name is the last URL path segment, e.g. ".../voice/123.mp3"
                        // gives "123.mp3", so a clip downloaded earlier is found and skipped (-2).
                        String[] segments=records.get(position).getUrl().split("/");
                        String fileName=segments[segments.length-1];
                        int code=RecordDownloader.downloadToFile(records.get(position).getUrl(),"TestRecord/",fileName);
                        // what=-1 makes messageHandler skip playback; otherwise what carries the
                        // record id and the bundle carries the file name.
                        if(code==-1){
                            message.what=code;
                        }
                        else {
                            message.what = Integer.valueOf(records.get(position).getId());
                            Bundle data=new Bundle();
                            data.putString("name",fileName);
                            message.setData(data);
                        }
                        messageHandler.sendMessage(message);
                    }
                }).start();
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press so the click listener does not also start
                // playback.
                confirmDelete(position);
                return true;
            }
        });

        return view;
    }



    /**
     * A new holder is filled on every getView call and captured by the click listener rather than
     * stored as a view tag.
     */
    public class ViewHolder {

        public TextView titleView,durationView;
        public ImageView playIcon, waveIcon;
        public RelativeLayout container;
        public boolean isRight;
        public TextView infoView;
    }

    /**
     * Stops and clears playingPath; the next timer tick then sees nothing playing and stops the
     * animation.
     */
    public void stopPlayback(){
        if(player.isPlaying())player.stop();
        playingPath="";
    }

    /**
     * Created with the adapter on the UI thread, so playRecord runs there. It rebuilds the path
     * RecordFileStore wrote: filesDir + "/TestRecord/" + name.
     */
    private  Handler messageHandler=new Handler(){
        public void handleMessage(android.os.Message msg){
            int code = msg.what;
            if(code!=-1) {
                playRecord(App.getInstance().getAppContext().getFilesDir().getAbsolutePath()+"/TestRecord/"+msg.getData().getString("name"));
            }
        }
    };
}
