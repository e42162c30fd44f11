/*
 * Takes a voice file from a content URI or an https source, copies it into a private temporary
 * file on one worker thread, and checks its format, track layout and duration. It then shows a
 * preview dialog on the main thread where the user can listen, send or cancel. Each stage
 * re-checks valid() and ends through close when it fails. close is the single teardown path: it
 * cancels the download, stops the watcher, releases the player and dialog, deletes the temp file
 * unless the send consumer received it, stops the worker and runs done.
 */
package io.openim.android.ouicore.voice;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaExtractor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.rallevik.media.VoiceMediaInspector;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** One explicit owner owns picking, transfer, preview, playback and its temporary file. */
public final class VoiceReuseUi {
    /**
     * Handed to the send consumer, which from then on owns the file and can remove it with
     * discard.
     */
    public static final class Draft {
        public final File file;
        public final VoiceImportMetadata metadata;
        Draft(File f, VoiceImportMetadata m) { file = f; metadata = m; }
        public void discard() { file.delete(); }
    }
    private final Activity activity;
    /**
     * Polled by valid(), and once it returns false every stage aborts.
     */
    private final BooleanSupplier current;
    private final Consumer<Draft> send;
    private final Runnable done;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * prepare shuts this executor down in its finally block, so an instance handles one prepare
     * call, and the executor rejects a second one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because close writes it on the main thread while the worker reads it through
     * valid(), check() and its finally block.
     */
    private volatile boolean closed;
    /**
     * transferred is set only by the Send button, and it stops both close and the worker's finally
     * block from deleting owned.
     */
    private File owned; private Call download; private MediaPlayer player; private AlertDialog dialog; private boolean transferred;
    /**
     * Reposts itself every 200 ms while valid() holds, so a finishing activity or a false supplier
     * closes an open preview within about one interval.
     */
    private final Runnable watch = new Runnable() { @Override public void run() { if (valid()) main.postDelayed(this, 200); else close(); } };
    public VoiceReuseUi(Activity a, BooleanSupplier c, Consumer<Draft> s, Runnable d) { activity=a; current=c; send=s; done=d; }
    private boolean valid() { return !closed && !activity.isFinishing() && !activity.isDestroyed() && current.getAsBoolean(); }
    /**
     * Turns an invalid state into an IOException so the worker lands in its catch block.
     */
    private void check() throws IOException { if (!valid()) throw new IOException("身份、来源或处理状态已变化"); }
    public void prepare(Uri u, String source, String caption) {
        // The temp file sits in the app cache directory with a .part suffix until its format is
        // known.
        worker.execute(() -> { try { check(); owned=File.createTempFile("voice_reuse_",".part",activity.getCacheDir());
            // A remote source must be https, have a host and no user info, and use port 443 or no
            // explicit port. Anything else is rejected before any network access.
            if (source!=null) { Uri s=Uri.parse(source); if(!"https".equals(s.getScheme())||s.getHost()==null||s.getUserInfo()!=null||(s.getPort()>0&&s.getPort()!=443)) throw new IOException("语音来源不可用");
                // Redirects and retries are off, and the whole call is limited to 60 seconds. A
                // declared length above 50 MiB fails early, while an unknown length of -1 passes
                // and copy enforces the cap. download is kept so close can cancel it.
                OkHttpClient client=new OkHttpClient.Builder().dns(AppDns.INSTANCE).addInterceptor(AppEndpoints.HTTP).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(60,TimeUnit.SECONDS).build(); download=client.newCall(new Request.Builder().url(source).build()); try (Response r=download.execute()) { if(!r.isSuccessful()||r.body()==null) throw new IOException("原语音不可访问，请重试或重新选择"); if(r.body().contentLength()>52428800L) throw new IOException("音频超过50 MiB"); copy(r.body().byteStream()); } }
            else try(InputStream i=activity.getContentResolver().openInputStream(u)){copy(i);}
            // Up to 64 leading bytes are sniffed, and the second element of the format result
            // becomes the file extension. A failed rename aborts.
            check(); byte[] magic; try(InputStream i=new FileInputStream(owned)){byte[] b=new byte[64];int n=i.read(b);magic=n>0?Arrays.copyOf(b,n):new byte[0];} String[] fmt=VoiceImportMetadata.format(magic); File typed=new File(owned.getPath()+"."+fmt[1]); if(!owned.renameTo(typed)) throw new IOException(); owned=typed;
            // Every track must have an audio/ MIME type and there must be exactly one, so a file
            // with no tracks also fails.
            MediaExtractor ex=new MediaExtractor(); try{ex.setDataSource(owned.getPath()); int apic=0; for(int i=0;i<ex.getTrackCount();i++){String m=ex.getTrackFormat(i).getString("mime"); if(m==null||!m.startsWith("audio/")) throw new IOException("请选择纯音频文件"); apic++;} if(apic!=1) throw new IOException("音频轨道不可用");}finally{ex.release();}
            // inspect receives valid as its stop condition. On any failure the catch block shows
            // an IllegalArgumentException's own message, or otherwise a fixed one, but only while
            // still valid, and then closes.
            long duration=VoiceMediaInspector.inspect(owned.getPath(), this::valid); VoiceImportMetadata metadata=VoiceImportMetadata.validate(magic,owned.length(),duration); check(); Draft draft=new Draft(owned,metadata); main.post(()->preview(draft,caption)); }
            catch(Exception e){ main.post(()->{ if(valid())Toast.makeText(activity,e instanceof IllegalArgumentException?e.getMessage():"音频不可用、无法解码或身份已变化",Toast.LENGTH_LONG).show(); close(); }); }
            finally{ if(closed&&!transferred&&owned!=null) owned.delete(); worker.shutdown(); } });
    }
    /**
     * check() runs per 16 KiB chunk so close stops the copy. The cap counts bytes actually read,
     * so a stream that under-declares its length still stops at 50 MiB.
     */
    private void copy(InputStream i) throws IOException { if(i==null)throw new IOException(); long total=0;byte[] b=new byte[16*1024]; try(OutputStream o=new FileOutputStream(owned)){int n;while((n=i.read(b))!=-1){check(); total+=n; if(total>52428800L)throw new IOException("音频超过50 MiB"); o.write(b,0,n);}} }
    /**
     * The player is prepared synchronously on the main thread, and a failure closes without any
     * message.
     */
    private void preview(Draft draft,String caption){ if(!valid()){close();return;} try{player=new MediaPlayer(); player.setDataSource(draft.file.getPath());player.prepare();}catch(Exception e){close();return;}
      // Size is shown in KB rounded up, so 1025 bytes shows 2 KB. Play always seeks to 0, so
      // pausing and playing again restarts from the beginning.
      android.widget.LinearLayout box=new android.widget.LinearLayout(activity);box.setOrientation(android.widget.LinearLayout.VERTICAL);int pad=(int)(activity.getResources().getDisplayMetrics().density*20);box.setPadding(pad,pad,pad,pad);TextView t=new TextView(activity);t.setText(caption+"\n"+draft.metadata.seconds+" 秒 · "+((draft.metadata.size+1023)/1024)+" KB");box.addView(t);android.widget.Button play=new android.widget.Button(activity);play.setText("试听");box.addView(play); play.setOnClickListener(v->{if(!valid()){close();return;} if(player.isPlaying()){player.pause();play.setText("试听");}else{player.seekTo(0);player.start();play.setText("暂停");}});
      player.setOnCompletionListener(p->play.setText("试听"));
      // Send sets transferred before handing over the draft so the following close keeps the file.
      // If the state is already invalid at the click, close deletes it instead. Any other
      // dismissal also ends in close.
      dialog=new AlertDialog.Builder(activity).setTitle("待发送语音").setView(box).setNegativeButton("取消",(d,w)->close()).setPositiveButton("发送",(d,w)->{if(valid()){transferred=true;send.accept(draft);} close();}).create(); dialog.setOnDismissListener(d->close()); dialog.show(); main.post(watch); }
    /**
     * The closed flag makes repeat calls no-ops. The dismiss listener is cleared before dismiss so
     * dismissing does not re-enter close. shutdownNow interrupts a worker that is still running.
     */
    public void close(){ if(closed)return; closed=true; if(download!=null)download.cancel(); main.removeCallbacks(watch); if(player!=null){player.release();player=null;} if(dialog!=null){dialog.setOnDismissListener(null);dialog.dismiss();dialog=null;} if(!transferred&&owned!=null)owned.delete(); worker.shutdownNow(); done.run(); }
}
