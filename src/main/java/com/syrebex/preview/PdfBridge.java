/*
 * Serves a WebView page's PDF commands: each JSON command is parsed on a new background thread and
 * answered through window.konspektPdfNativeResult under the caller's id. Gateway calls send the
 * keystore session's bearer token. Downloads are streamed into the cache's shared folder, checked
 * for size and PDF header, staged in a UUID folder and handed back as opaque handles, which save,
 * view and share later resolve. A save finishes only when the activity forwards its picker result
 * to result().
 */
package com.syrebex.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.syrebex.preview.mobile.compat.Streams;
import com.syrebex.preview.mobile.security.AndroidKeystoreSessionStore;
import com.syrebex.preview.mobile.security.SecureSessionStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PdfBridge {
  private static final int SAVE=7932;
  /**
   * transfers and cancelled are keyed by a download's command id and are touched by both the
   * download thread and cancel. handles maps random handle strings to staged files under its own
   * lock. pendingSave holds one file, so a second save replaces the first.
   */
  private final Activity activity; private final WebView view; private final ConcurrentHashMap<String,HttpURLConnection> transfers=new ConcurrentHashMap<>(); private final Set<String> cancelled=ConcurrentHashMap.newKeySet(); private final Map<String,File> handles=new HashMap<>(); private File pendingSave;
  // Removes stale shared PDFs and staging directories older than one day.
  public PdfBridge(Activity a,WebView v){activity=a;view=v; for(File f:new File(a.getCacheDir(),"shared").listFiles()!=null?new File(a.getCacheDir(),"shared").listFiles():new File[0]) if((f.isFile()&&f.getName().endsWith(".pdf")&&System.currentTimeMillis()-f.lastModified()>24L*60*60*1000)||(f.isDirectory()&&f.getName().matches("[a-f0-9-]{36}")&&System.currentTimeMillis()-f.lastModified()>24L*60*60*1000)){if(f.isDirectory())for(File c:f.listFiles()!=null?f.listFiles():new File[0]) if(c.isFile())c.delete();f.delete();}}
  /**
   * Runs on the UI thread, as WebView requires, and sends nothing once the activity is finishing.
   * The id is quoted as a JS string while value is spliced in as an object literal. Downloads call
   * this repeatedly for progress.
   */
  private void reply(String id,JSONObject value){activity.runOnUiThread(()->{if(!activity.isFinishing())view.evaluateJavascript("window.konspektPdfNativeResult("+JSONObject.quote(id)+","+value+")",null);});}
  /**
   * Redirects are not followed. The session is read on every call; without one it fails with
   * PDF_AUTH before any connection is made.
   */
  private HttpURLConnection connection(String path,String method)throws Exception{URI base=URI.create("https://pdf-gateway.example"); URL url=base.resolve("/api/mobile/v5/pdf/"+path).toURL(); HttpURLConnection c=(HttpURLConnection)url.openConnection(); c.setInstanceFollowRedirects(false); c.setRequestMethod(method); c.setConnectTimeout(10000); c.setReadTimeout(25000); c.setRequestProperty("Cache-Control","no-cache"); SecureSessionStore.Session s=new AndroidKeystoreSessionStore(activity).readSession(); if(s==null)throw new IOException("PDF_AUTH"); c.setRequestProperty("Authorization","Bearer "+s.token()); return c;}
  /**
   * A null body means GET. A reply body that is not JSON becomes PDF_GATEWAY even on success.
   * Status 400 and up is mapped through PdfHttpError, whatever its body.
   */
  private JSONObject request(String path,JSONObject body)throws Exception{HttpURLConnection c=connection(path,body==null?"GET":"POST");try{if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}} int code=c.getResponseCode(); try(InputStream in=code<400?c.getInputStream():c.getErrorStream()){ byte[]bytes=in==null?new byte[0]:Streams.readFully(in); JSONObject response; try{response=new JSONObject(new String(bytes,StandardCharsets.UTF_8));}catch(JSONException e){if(code<400)throw new IOException("PDF_GATEWAY");response=new JSONObject();} if(code>=400)throw new IOException(PdfHttpError.code(code,c.getContentType(),response.optString("message"))); return response;}}finally{c.disconnect();}}
  /**
   * ping and prepare go to the gateway, with prepare posting the whole command. action and text
   * move to the UI thread and reply themselves, hence the return. cancel disconnects the target's
   * connection and marks it cancelled so its read loop stops with an error; an unknown or finished
   * target still gets ok. Any exception becomes an error reply via failed().
   */
  public void command(String id,String json){new Thread(()->{try{JSONObject o=new JSONObject(json); String op=o.getString("op"); JSONObject result; switch(op){case "ping":result=request("ping",null);break; case "prepare":result=request("prepare",o);break; case "download":result=download(id,o.getJSONObject("item"));break; case "action":activity.runOnUiThread(()->action(id,o));return; case "text":activity.runOnUiThread(()->{try{Intent i=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,o.optString("text")).putExtra(Intent.EXTRA_SUBJECT,o.optString("title")); activity.startActivity(Intent.createChooser(i,"Поделиться материалом"));reply(id,ok());}catch(Exception e){failed(id,e);}});return; case "cancel":{String target=o.optString("target"); HttpURLConnection c=transfers.remove(target); if(c!=null){cancelled.add(target);c.disconnect();}result=ok();break;} default:throw new IOException("PDF_ACTION_INVALID");} reply(id,result);}catch(Exception e){failed(id,e);}},"pdf-command").start();}
  /**
   * The connection is registered in transfers before awaiting the response so cancel can reach it.
   * On a non-200 status, a JSON error message, if parsable, is mapped through PdfHttpError. Sizes
   * over 200,000,000 are refused before reading, and any byte beyond the declared size fails at
   * once. Progress is sent at most every 250 ms and capped at 99: 30 MB of 120 MB reports 25.
   */
  private JSONObject download(String id,JSONObject item)throws Exception{StringBuilder q=new StringBuilder("file?"); for(String k:new String[]{"blockId","nodeId","scope","key"})q.append(k).append('=').append(URLEncoder.encode(item.optString(k),"UTF-8")).append('&'); HttpURLConnection c=connection(q.toString(),"GET"); transfers.put(id,c); File temp=null; try{if(c.getResponseCode()!=200){StringBuilder message=new StringBuilder();try(InputStream err=c.getErrorStream()){if(err!=null){byte[]bytes=Streams.readFully(err);message.append(new JSONObject(new String(bytes,StandardCharsets.UTF_8)).optString("message"));}}catch(Exception ignored){}throw new IOException(PdfHttpError.code(c.getResponseCode(),c.getContentType(),message.toString()));} String name=item.getString("filename").replaceAll("[\\\\/:*?\"<>|]","-"); if(!name.endsWith(".pdf"))throw new IOException("PDF_INVALID"); File dir=new File(activity.getCacheDir(),"shared"); dir.mkdirs(); temp=File.createTempFile("pdf-",".part",dir); long total=0,expect=item.getLong("size"),next=0; if(expect>200_000_000)throw new IOException("PDF_BATCH_SIZE"); try(InputStream in=c.getInputStream();OutputStream out=new FileOutputStream(temp)){byte[]buf=new byte[65536];int n;while((n=in.read(buf))!=-1){if(cancelled.contains(id))throw new IOException("PDF_CANCELLED");total+=n;if(total>expect)throw new IOException("PDF_INVALID");out.write(buf,0,n);long now=System.currentTimeMillis();if(now-next>250){reply(id,new JSONObject().put("progress",Math.min(99,total*100/expect)));next=now;}}}
       // The size must match exactly and the file must start with %PDF-. The file moves under its
       // sanitized name into a new UUID folder, the shape the constructor prunes after a day.
       // finally clears the transfer and cancel marks and deletes the .part file whenever the move
       // did not happen.
       if(total!=expect)throw new IOException("PDF_INVALID"); try(InputStream in=new FileInputStream(temp)){byte[]head=new byte[5];if(in.read(head)!=5||!new String(head,StandardCharsets.US_ASCII).equals("%PDF-"))throw new IOException("PDF_INVALID");} File staged=new File(dir,UUID.randomUUID().toString());if(!staged.mkdir())throw new IOException("PDF_SAVE_FAILED");File f=new File(staged,name);if(!temp.renameTo(f))throw new IOException("PDF_SAVE_FAILED");String h=UUID.randomUUID().toString();synchronized(handles){handles.put(h,f);} return ok().put("handle",h).put("filename",f.getName()).put("size",total);}finally{transfers.remove(id);cancelled.remove(id);c.disconnect();if(temp!=null&&temp.exists())temp.delete();}}
  private File file(JSONObject o)throws Exception{File f;synchronized(handles){f=handles.get(o.getString("handle"));}if(f==null||!f.isFile())throw new IOException("PDF_NOT_READY");return f;} private Uri uri(File f){return new Uri.Builder().scheme("content").authority(activity.getPackageName()+".files").appendPath(f.getParentFile().getName()).appendPath(f.getName()).build();}
  /**
   * Batches hold 1 to 50 files; save and view use only the first. save parks the file in
   * pendingSave and opens the create-document picker, and result() copies it later. share resolves
   * every handle first, so one stale handle fails all. It caps the total at 200,000,000 bytes and
   * lists every URI in ClipData so the read grant covers each. ok is sent once the chooser or
   * screen launches.
   */
  private void action(String id,JSONObject o){try{JSONArray in=o.getJSONArray("files");if(in.length()<1||in.length()>50)throw new IOException("PDF_BATCH_COUNT");String act=o.getString("action");if(act.equals("save")){pendingSave=file(in.getJSONObject(0));activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,pendingSave.getName()),SAVE);}
else if(act.equals("view"))activity.startActivity(new Intent(activity,PdfViewerActivity.class).putExtra("file",file(in.getJSONObject(0)).getAbsolutePath()));
else if(act.equals("share")){ArrayList<Uri>u=new ArrayList<>();long total=0;for(int i=0;i<in.length();i++){File f=file(in.getJSONObject(i));total+=f.length();u.add(uri(f));}if(total>200_000_000)throw new IOException("PDF_BATCH_SIZE");Intent i=new Intent(in.length()==1?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE).setType("application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);if(in.length()==1)i.putExtra(Intent.EXTRA_STREAM,u.get(0));else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,u);ClipData clip=ClipData.newUri(activity.getContentResolver(),"PDF",u.get(0));for(int j=1;j<u.size();j++)clip.addItem(new ClipData.Item(u.get(j)));i.setClipData(clip);activity.startActivity(Intent.createChooser(i,"Передать PDF"));}
else throw new IOException("PDF_ACTION_INVALID");reply(id,ok());}catch(Exception e){failed(id,e);}}
  /**
   * Returns false for other request codes so the host can handle them. pendingSave is cleared
   * first, so a cancelled picker drops it. The copy runs off the UI thread and reports by toast
   * only, never to the page.
   */
  public boolean result(int request,int result,Intent data){if(request!=SAVE)return false;File src=pendingSave;pendingSave=null;if(result==Activity.RESULT_OK&&data!=null&&src!=null)new Thread(()->{try(InputStream in=new FileInputStream(src);OutputStream out=activity.getContentResolver().openOutputStream(data.getData())){if(out==null)throw new IOException();byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);activity.runOnUiThread(()->Toast.makeText(activity,"PDF сохранён",Toast.LENGTH_SHORT).show());}catch(Exception e){activity.runOnUiThread(()->Toast.makeText(activity,"Не удалось сохранить PDF",Toast.LENGTH_LONG).show());}},"pdf-save").start();return true;}
  /**
   * Messages shaped like PDF_ codes pass through; anything else, including null, is reported as
   * PDF_NETWORK.
   */
  private static JSONObject ok(){try{return new JSONObject().put("ok",true);}catch(Exception e){throw new RuntimeException(e);}} private void failed(String id,Exception e){try{String c=e.getMessage();reply(id,new JSONObject().put("ok",false).put("error",c!=null&&c.matches("PDF_[A-Z_]+")?c:"PDF_NETWORK"));}catch(Exception ignored){}}
}
