/*
 * Hosts the app's web interface in a WebView that loads bundled assets from a fixed https origin
 * and connects it to native features. Every page request goes through asset(), and links to other
 * hosts are handed to outside apps. JavaScript calls into NativeBridge, which runs the record,
 * file, AI, speech and map work and reports back by evaluating optional window callbacks. Photo
 * and file picking passes fileCallback and the record owner through onShowFileChooser, capture or
 * pick, and onActivityResult. Exports pass pendingExport from exportBase64 through requestSave to
 * the SAVE_FILE result, with copies and cache cleanup queued on one executor.
 */
package cn.bririvio.housingrecord;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Virtual host that the page is served from; asset() answers only this host over https, so the
   * page never loads from the network.
   */
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Start URL base; the "/assets/" prefix is cut off in asset(), so BASE + "index.html" is read
   * from the APK asset "www/index.html".
   */
  private static final String BASE = "https://" + HOST + "/assets/www/";
  /**
   * Request codes that onActivityResult uses to tell the three outside activities apart.
   */
  private static final int PICK_FILE = 100, TAKE_PHOTO = 101, SAVE_FILE = 102;
  private WebView web;
  /**
   * A single worker thread, so cache cleanup, shared-file writes and export copies run one at a
   * time in the order they were queued.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * fileCallback is the WebView chooser request still awaiting an answer; cameraCallback keeps the
   * request that was active when the camera started, so a late photo result is dropped if a newer
   * chooser replaced it.
   */
  private ValueCallback<Uri[]> fileCallback, cameraCallback;
  /**
   * Cache file that waits for the user to choose a save location; while it is set, requestSave
   * refuses a second export.
   */
  private File pendingExport;
  /**
   * pickerOwner holds the record id read from the page when an image chooser opens; capture copies
   * it to cameraOwner for the photo result.
   */
  private String pendingMime, cameraOwner, pickerOwner;
  /**
   * Written from the JavaScript bridge thread by setCaptureTarget and read on the UI thread in
   * capture(), hence volatile.
   */
  private volatile String captureTarget;
  /**
   * Time of the last unhandled back press, used for the two-second double-press exit.
   */
  private long lastBack;
  private RecordStore store;
  private GuidelinePreview guidelinePreview;
  private FrameLayout appearanceRoot;
  private StartupScreen startup;
  private PhotoSpeechInput photoSpeech;
  /**
   * Each instance serves its own bridge entry (summary, defect match, provider probe), so
   * cancelling a summary does not cancel a running defect match.
   */
  private AiSummaryService aiSummary, defectMatcher, aiProber;
  private MapPicker mapPicker;
  /**
   * 103 is the location permission request code that MapPicker uses.
   */
  @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){super.onRequestPermissionsResult(code,p,r);
    // requestLocation is called whatever the grant result array holds; MapPicker is left to
    // inspect the permission state itself.
    if(code==103&&mapPicker!=null)mapPicker.requestLocation();
    if(code==PhotoSpeechInput.AUDIO_PERMISSION&&photoSpeech!=null)photoSpeech.permissionResult();}
  private void openMapPicker(String target){
    // Any open picker is closed first, so at most one MapPicker exists and only its callbacks
    // reach the page.
    if(isFinishing()||isDestroyed())return;if(mapPicker!=null)mapPicker.close();
    // target and id pass through JSONObject.quote so they become JavaScript string literals; lat
    // and lng are written as plain numbers. The isDestroyed checks keep late callbacks off a
    // destroyed WebView.
    mapPicker=new MapPicker(this,(id,lat,lng)->{if(!isDestroyed())web.evaluateJavascript(
        "window.onNativeMapResult&&window.onNativeMapResult("+JSONObject.quote(target)+","+JSONObject.quote(id)+","+lat+","+lng+")",null);},
        ()->{if(!isDestroyed())web.evaluateJavascript("window.onNativeMapClosed&&window.onNativeMapClosed("+JSONObject.quote(target)+")",null);});
    mapPicker.open();
  }
  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override public void onCreate(Bundle saved) { super.onCreate(saved);
    store=new RecordStore(this);
    // Only the file name is kept across recreation and rejoined to the cache dir; getName drops
    // any directory part, so "a/export-1-x.docx" becomes cacheDir/export-1-x.docx.
    if(saved!=null){String name=saved.getString("pendingExport");if(name!=null)pendingExport=new File(getCacheDir(),new File(name).getName());
      pendingMime=saved.getString("pendingMime");}
    // The root and the WebView both take the theme canvas colour, so the screen shows that colour
    // before the page paints.
    FrameLayout root=new FrameLayout(this);appearanceRoot=root;root.setBackgroundColor(AppAppearance.canvas(AppAppearance.dark(this)));
    web=new WebView(this);web.setBackgroundColor(AppAppearance.canvas(AppAppearance.dark(this)));
    root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    // Added after the WebView, so it draws on top of it until ready() is called by the
    // startupReady bridge call or on a main-frame load error.
    startup=new StartupScreen(this,web);
    root.addView(startup,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root); startup.requestFocus();photoSpeech=new PhotoSpeechInput(this,web);aiSummary=new AiSummaryService(this,web);
    defectMatcher=new AiSummaryService(this,web);
    aiProber=new AiSummaryService(this,web);
    // With decor fitting switched off on API 30 and up, the insets listener below pads the root
    // instead.
    if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);AppAppearance.apply(this,root,AppAppearance.dark(this));
    root.setOnApplyWindowInsetsListener((view,insets)->{
      // IME insets are included so the keyboard shrinks the content area; below API 30 the older
      // system-window insets are used, which the listener handles separately.
      if(Build.VERSION.SDK_INT>=30){Insets bars=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());
        view.setPadding(bars.left,bars.top,bars.right,bars.bottom);}
      else view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());return insets;
    });
    // Asks for an insets pass now so the padding is in place before the first layout.
    root.requestApplyInsets();
    WebSettings s = web.getSettings();
    // Forced darkening is disabled because light and dark colours come from AppAppearance via
    // setAppearance.
    if(Build.VERSION.SDK_INT>=33)s.setAlgorithmicDarkeningAllowed(false);
    s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false); s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false);
    // Appends a marker to the default user agent so the page's requests carry it.
    s.setUserAgentString(s.getUserAgentString()+" HousingInspectionAssistant/3.0");
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false); s.setSupportMultipleWindows(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    // Bridge methods run on a WebView background thread, not the UI thread, which is why
    // NativeBridge posts UI work through runOnUiThread.
    web.addJavascriptInterface(new NativeBridge(),"HousingAndroid");
    web.setWebViewClient(new WebViewClient(){
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
        // Every subresource request is answered locally, including those for other hosts, which
        // asset() turns into 403 responses.
        return asset(request.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        Uri uri = request.getUrl();
        // Navigations off the asset origin are always cancelled by returning true; http and https
        // links are offered to an outside app, and other schemes are dropped.
        if(!HOST.equals(uri.getHost())||!"https".equals(uri.getScheme())) {
          if("https".equals(uri.getScheme())||"http".equals(uri.getScheme()))try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(ActivityNotFoundException ignored){message("未找到可打开链接的应用");}
          return true;
        }
        // PDF links on the origin open natively using the last path segment, e.g.
        // "/assets/www/docs/g.pdf" opens "g.pdf".
        if(uri.getPath()!=null&&uri.getPath().endsWith(".pdf")){
          String file=uri.getPath();int i=file.lastIndexOf('/');
          openGuideline(i>=0?file.substring(i+1):file,"体检导则.pdf");return true;
        }
        // Only navigation to index.html proceeds inside the WebView; any other page on the origin
        // is cancelled.
        return !uri.getPath().equals("/assets/www/index.html");
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        // Only a failed main document hides the startup screen and shows a toast; subresource
        // errors are ignored.
        if(request.isForMainFrame()){startup.ready();message("页面加载失败，请退出后重新打开应用");}
      }
    });
    web.setWebChromeClient(new WebChromeClient(){
      @Override public boolean onJsAlert(WebView view, String url, String text, JsResult result){
        // The JsResult must be confirmed or cancelled or the page's alert call never returns; the
        // cancel listener covers back-press and outside-tap dismissal.
        new AlertDialog.Builder(MainActivity.this,AppAppearance.dialogTheme(MainActivity.this)).setMessage(text)
          .setPositiveButton("确定",(d,w)->result.confirm()).setOnCancelListener(d->result.cancel()).show();
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String text, JsResult result){
        new AlertDialog.Builder(MainActivity.this,AppAppearance.dialogTheme(MainActivity.this)).setMessage(text)
          .setPositiveButton("确定",(d,w)->result.confirm()).setNegativeButton("取消",(d,w)->result.cancel())
          .setOnCancelListener(d->result.cancel()).show();
        return true;
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){
        // An earlier unanswered chooser is answered with null before being replaced, since each
        // WebView callback must get exactly one answer.
        if(fileCallback!=null)fileCallback.onReceiveValue(null);fileCallback=callback;
        // The request counts as an image request if any accept type starts with "image/".
        boolean image=false;String[] accept=params.getAcceptTypes();if(accept!=null)for(String a:accept)if(a!=null&&a.startsWith("image/"))image=true;
        // The expression always yields a string, which evaluateJavascript returns JSON-encoded;
        // wrapping it as "[" + value + "]" decodes it, so "\"42\"" yields 42 and a missing record
        // yields the empty string.
        if(image)web.evaluateJavascript("typeof record!=='undefined'&&record?String(record.id):''",value->{
          // Stops if a newer chooser replaced this one while the page was answering.
          if(fileCallback!=callback)return;
          try{pickerOwner=new JSONArray("["+value+"]").getString(0);}catch(Exception ignored){pickerOwner="";}
          new AlertDialog.Builder(MainActivity.this,AppAppearance.dialogTheme(MainActivity.this)).setTitle("添加现场照片").setItems(new String[]{"拍摄照片","从相册或文件选择"},(d,w)->{
          // Choice 0 opens the camera; choice 1 opens the image picker, allowing several files
          // only when the page asked for multiple.
          if(w==0)capture(); else pick(true,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);
        }).setOnCancelListener(d->finishPicker(null)).show();
        });
        else pick(false,false); return true;
      }
    });
    // Downloads started by the page are not handled; the toast points the user to the in-app
    // export buttons.
    web.setDownloadListener((url,agent,disposition,mime,length)->
      message("请使用应用中的 Word 导出或数据备份按钮"));
    // Old cache files are cleared in the background once the start page is requested.
    web.loadUrl(BASE + "index.html");cleanCache();
  }
  private WebResourceResponse asset(Uri uri) {
    try {
      // Anything other than https on HOST is refused with 403.
      if(!"https".equals(uri.getScheme())||!HOST.equals(uri.getHost())) return blocked();
      String path = uri.getPath();
      // Requiring the "/assets/www/" prefix and rejecting ".." keeps lookups inside the www asset
      // folder.
      if(path==null||!path.startsWith("/assets/www/")||path.contains(".."))return blocked();
      // Asset path relative to the APK assets root, e.g. "www/index.html"
      String name = path.substring("/assets/".length());
      String type = "application/octet-stream";
      // The MIME type comes from the file suffix only; unknown suffixes are served as
      // application/octet-stream.
      if(path.endsWith(".html"))type="text/html"; else if(path.endsWith(".js"))type="application/javascript";
      else if(path.endsWith(".css"))type="text/css"; else if(path.endsWith(".json"))type="application/json";
      else if(path.endsWith(".pdf"))type="application/pdf";else if(path.endsWith(".svg"))type="image/svg+xml";
      // no-store keeps edited assets from being served stale; nosniff makes the browser keep the
      // declared type.
      Map<String,String> headers=new HashMap<>();headers.put("Cache-Control", "no-store");headers.put("X-Content-Type-Options","nosniff");
      // The content policy limits scripts, styles, images and connections to this origin plus data
      // and blob URLs, and forbids frames and plugins.
      headers.put("Content-Security-Policy","default-src 'self' data: blob:; script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'self'");
      // A charset is declared only for text, JavaScript and JSON; a missing asset makes open()
      // throw, which the catch below turns into an empty 404.
      return new WebResourceResponse(type,(type.startsWith("text/")||type.contains("javascript")||type.contains("json"))?"UTF-8":null,200,"OK",headers,getAssets().open(name));
    } catch(IOException ignored){ return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
  }
  /**
   * Empty 403 reply used for any request outside the allowed origin or path.
   */
  private WebResourceResponse blocked(){ return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0])); }
  private void pick(boolean imagesOnly, boolean multiple) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType(imagesOnly?"image/*":"*/*"); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,multiple);i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // If no document picker exists, the pending chooser is answered with null so the page is not
    // left waiting.
    try{startActivityForResult(i, PICK_FILE);}catch(ActivityNotFoundException e){finishPicker(null);message("未找到系统文件选择器");}
  }
  /**
   * Keeps the current chooser and its owner record so the TAKE_PHOTO result can check it still
   * belongs to the same request.
   */
  private void capture(){cameraCallback=fileCallback;cameraOwner=pickerOwner;try{
    // The capture target is sent once and then cleared, so a later capture without a new
    // setCaptureTarget call sends an empty target.
    Intent intent=new Intent(this,PhotoCaptureActivity.class);intent.putExtra("target",captureTarget==null?"":captureTarget);captureTarget=null;
    startActivityForResult(intent,TAKE_PHOTO);}
    catch(Exception e){finishPicker(null);message("无法启动相机，请使用相册或文件选择");}}
  /**
   * Answers the pending chooser at most once and clears it; a second call does nothing.
   */
  private void finishPicker(Uri[] result) { if(fileCallback!=null){fileCallback.onReceiveValue(result);fileCallback=null;} }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request,result,data);
    // The camera callback is taken and cleared first; the result is ignored if the chooser was
    // answered or replaced meanwhile.
    if(request==TAKE_PHOTO){ValueCallback<Uri[]> callback=cameraCallback;cameraCallback=null;
      if(callback==null||fileCallback!=callback)return;
      Uri uri=data==null?null:data.getData();
      if(result==RESULT_OK&&uri!=null){String caption=data.getStringExtra("caption");
        // The page gets the photo's last path segment, caption and owner record; if its handler is
        // missing the expression yields undefined, the value is not "true", and the chooser gets
        // null.
        web.evaluateJavascript("window.onNativeCapturedPhoto&&window.onNativeCapturedPhoto("+JSONObject.quote(uri.getLastPathSegment())+","+JSONObject.quote(caption==null?"":caption)+","+JSONObject.quote(cameraOwner==null?"":cameraOwner)+")",value->{
          // The chooser receives the photo URI only when the page's handler returned true.
          if(fileCallback==callback)finishPicker("true".equals(value)?new Uri[]{uri}:null);});return;}
      else finishPicker(null);return;}
    if(request==PICK_FILE){
      ArrayList<Uri> picked=new ArrayList<>();
      // Several selections arrive in ClipData and a single one in getData; a cancelled or empty
      // pick answers the chooser with null.
      if(result==RESULT_OK&&data!=null){if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount();i++)picked.add(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)picked.add(data.getData());}
      finishPicker(picked.isEmpty()?null:picked.toArray(new Uri[0]));
    }
    else if(request==SAVE_FILE){final File export=pendingExport;final String exportMime=pendingMime;pendingExport=null;pendingMime=null;
      if(result!=RESULT_OK||data==null||data.getData()==null){exportResult("cancelled");return;}
      // The copy runs on the executor so large files do not block the UI thread; mode "w" opens
      // the chosen document for writing.
      final Uri output=data.getData();io.execute(()->{try(InputStream in=new FileInputStream(export);
        OutputStream out=getContentResolver().openOutputStream(output,"w")){
        // A null output stream counts as failure; data moves in 32 KiB chunks until read returns
        // -1.
        if(out==null)throw new IOException();byte[] b=new byte[32768];for(int n;(n=in.read(b))!=-1;)out.write(b,0,n);out.flush();
        runOnUiThread(()->{exportResult("saved");
          // The shown name drops the "export-<millis>-" prefix, so "export-123-report.docx"
          // becomes "report.docx" after trimming.
          new AlertDialog.Builder(this,AppAppearance.dialogTheme(this)).setTitle("文件已保存").setMessage(export.getName()
            .replaceFirst("^export-[0-9]+-"," ").trim())
            .setPositiveButton("打开文件",(d,w)->openDocument(output,exportMime))
            .setNegativeButton("完成",null).show();});
      } catch(Exception e){runOnUiThread(()->exportResult("error"));}});
    }
  }
  /**
   * Only one export may wait for a save location; the file and MIME are kept in fields until the
   * SAVE_FILE result arrives.
   */
  private void requestSave(File file,String mime,String title){if(pendingExport!=null){message("请先完成当前文件的保存");return;}pendingExport=file;pendingMime=mime;
    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(mime);i.putExtra(Intent.EXTRA_TITLE,title);
    // With no save activity available, the pending state is cleared at once and the page is told
    // the export failed.
    try{startActivityForResult(i,SAVE_FILE);}catch(ActivityNotFoundException e){pendingExport=null;pendingMime=null;exportResult("error");message("未找到系统文件保存器");}}
  private void shareWords(ArrayList<File> files,String id,String mode,String account) {
    ArrayList<Uri> uris=new ArrayList<>(); for(File f:files)uris.add(CaptureProvider.shareUriFor(f));
    // One file goes out as ACTION_SEND with a single stream; two go as ACTION_SEND_MULTIPLE with a
    // URI list. Callers always pass at least one file.
    String action=files.size()==1?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE;Intent send=new Intent(action).setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    if(files.size()==1)send.putExtra(Intent.EXTRA_STREAM,uris.get(0)); else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
    send.putExtra(Intent.EXTRA_TITLE,files.size()==1?files.get(0).getName():"房屋体检原始记录及报告");
    // Every URI also goes into ClipData so the read-permission grant covers each attachment, not
    // only the first.
    ClipData clip=ClipData.newRawUri(files.get(0).getName(),uris.get(0));for(int i=1;i<uris.size();i++)clip.addItem(new ClipData.Item(uris.get(i)));
    send.setClipData(clip);send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent receiver=new Intent(this,ShareChosenReceiver.class).putExtra("recordId",id).putExtra("mode",mode).putExtra("accountScope",account);
    // The chooser notifies ShareChosenReceiver with the record id, mode and account scope. Masking
    // nanoTime gives a non-negative, usually fresh request code so earlier PendingIntents are not
    // reused, and FLAG_MUTABLE on API 31+ lets the chooser add the chosen app.
    Intent chooser=Intent.createChooser(send,"分享 Word",PendingIntent.getBroadcast(this,(int)(System.nanoTime()&0x7fffffffL),receiver,PendingIntent.FLAG_ONE_SHOT|(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0)).getIntentSender());
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try{startActivity(chooser);}
    catch(ActivityNotFoundException e){shareResult("error");message("未找到可接收 Word 文件的应用");}
  }
  /**
   * 167772160 is 160 MiB of Base64 text. Reserved path characters and control characters become
   * "_", ".docx" is dropped, the name is cut to 70 characters, and a millisecond suffix keeps
   * files distinct, e.g. "a/b:c.docx" becomes "a_b_c-<millis>.docx".
   */
  private File prepareWord(String base64,String name)throws IOException{if(base64.length()>167772160)throw new IOException("文件过大");
    String safe=name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_");if(safe.endsWith(".docx"))safe=safe.substring(0,safe.length()-5);
    if(safe.length()>70)safe=safe.substring(0,70);if(safe.isEmpty())safe="房屋体检";
    // Shared copies live in cache/shared, where cleanCache and clearTemporaryCache later remove
    // old .docx files.
    File dir=new File(getCacheDir(),"shared");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("无法创建分享文件");
    File output=new File(dir,safe+"-"+System.currentTimeMillis()+".docx");
    try(OutputStream out=new FileOutputStream(output)){out.write(Base64.decode(base64,Base64.DEFAULT));}return output;
  }
  /**
   * The read grant on both the data URI and the ClipData lets the viewer app open the saved
   * document.
   */
  private void openDocument(Uri uri,String mime){Intent open=new Intent(Intent.ACTION_VIEW);open.setDataAndType(uri,mime);
    open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);open.setClipData(ClipData.newRawUri("导出文件",uri));
    try{startActivity(open);}catch(ActivityNotFoundException e){message("文件已保存，请使用支持该格式的文档应用打开");}}
  /**
   * Only letters, digits, dot, underscore and hyphen before ".pdf" are accepted, so any name with
   * "/" such as "../x.pdf" is refused; an open preview is closed before a new one is shown.
   */
  private void openGuideline(String file,String title){if(file==null||file.isEmpty()||!file.matches("[A-Za-z0-9._-]+\\.pdf")){message("无法打开导则文档");return;}
    if(guidelinePreview!=null)guidelinePreview.close();
    guidelinePreview=GuidelinePreview.show(this,file,title);
  }
  /**
   * JSONObject.quote turns the status into a JavaScript string literal; the guard makes the call a
   * no-op if the page lacks the handler.
   */
  private void exportResult(String status){web.evaluateJavascript("window.onAndroidExportResult&&window.onAndroidExportResult("+JSONObject.quote(status)+")",null);}
  private void shareResult(String status){web.evaluateJavascript("window.onAndroidShareResult&&window.onAndroidShareResult("+JSONObject.quote(status)+")",null);}
  /**
   * Toasts are posted to the UI thread, so bridge and executor threads can call this directly.
   */
  private void message(String text) { runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show()); }
  /**
   * Deletes plain files older than seven days (604800000 ms) directly in the cache root and in
   * cache/shared; other subfolders are not entered.
   */
  private void cleanCache() {
    io.execute(() -> {
      File[] dirs={getCacheDir(),new File(getCacheDir(),"shared")};
      for(File dir:dirs){File[] files=dir.listFiles();if(files==null)continue;
        for(File file:files)if(file.isFile()&&System.currentTimeMillis()-file.lastModified()>604800000L)file.delete();}
    });
  }
  @Override protected void onSaveInstanceState(Bundle out) {super.onSaveInstanceState(out);
    // Only the file name and MIME are saved; onCreate rebuilds the path inside the cache dir.
    if(pendingExport!=null){out.putString("pendingExport",pendingExport.getName());out.putString("pendingMime",pendingMime);}}
  @Override protected void onResume(){super.onResume();if(mapPicker!=null)mapPicker.resume();}
  @Override public void onLowMemory(){super.onLowMemory();if(mapPicker!=null)mapPicker.lowMemory();}
  /**
   * Asks the page to write its unsaved record before the activity pauses.
   */
  @Override protected void onPause(){if(photoSpeech!=null)photoSpeech.pause();if(mapPicker!=null)mapPicker.pause();web.evaluateJavascript("window.flushNativeSave&&window.flushNativeSave()",null);super.onPause();}
  @Override public void onBackPressed() {
    // The page handles back first; a result of "true" means it consumed the press. Otherwise a
    // second press within 2000 ms closes the activity.
    web.evaluateJavascript("window.handleAndroidBack?window.handleAndroidBack():false", value -> {
      if("true".equals(value))return;
      if(System.currentTimeMillis()-lastBack<2000)finish();
      else { lastBack=System.currentTimeMillis(); message("再按一次返回键退出，记录已自动保存"); }
    });
  }
  /**
   * The pending chooser always gets an answer here. The WebView, bridge and executor are torn down
   * too, also when the activity is only recreated, since a recreation builds new ones.
   */
  @Override protected void onDestroy(){if(guidelinePreview!=null)guidelinePreview.close();if(aiSummary!=null)aiSummary.destroy();if(defectMatcher!=null)defectMatcher.destroy();if(aiProber!=null)aiProber.destroy();if(photoSpeech!=null)photoSpeech.cancel();if(startup!=null)startup.dispose();if(mapPicker!=null)mapPicker.close();finishPicker(null);web.removeJavascriptInterface("HousingAndroid");web.destroy();io.shutdown();super.onDestroy();}
  /**
   * pendingExport is read on the UI thread before the job is queued, so the file still waiting for
   * a save location is never deleted.
   */
  private void clearTemporaryCache(){File exporting=pendingExport;web.clearCache(true);io.execute(()->{
    // Only files older than 24 hours are candidates. In cache/shared only .docx files count; in
    // the cache root only names beginning with capture-, export- or guideline-.
    long cutoff=System.currentTimeMillis()-24*60*60*1000L;long freed=0;boolean complete=true;
    File shared=new File(getCacheDir(),"shared");for(File dir:new File[]{getCacheDir(),shared}){File[] files=dir.listFiles();if(files==null)continue;
      for(File file:files){String name=file.getName();boolean target=dir.equals(shared)?name.endsWith(".docx"):(name.startsWith("capture-")||name.startsWith("export-")||name.startsWith("guideline-"));
        // freed adds the sizes of files actually deleted, and any failed delete marks the run as
        // incomplete.
        if(target&&file.isFile()&&!file.equals(exporting)&&file.lastModified()<cutoff){long size=file.length();if(file.delete())freed+=size;else complete=false;}}}
    // The page gets both the completeness flag and the freed bytes, unless the activity was
    // destroyed while the job ran.
    final boolean ok=complete;final long released=freed;runOnUiThread(()->{if(!isDestroyed())web.evaluateJavascript("window.onCacheCleared&&window.onCacheCleared("+ok+","+released+")",null);});
  });}
  /**
   * Sums file sizes recursively; a directory that cannot be listed counts as 0.
   */
  private static long fileBytes(File file){if(file.isFile())return file.length();long sum=0;File[] files=file.listFiles();if(files!=null)for(File child:files)sum+=fileBytes(child);return sum;}
  private RecordStore records(){return store;}
  /**
   * Returns its input unchanged.
   */
  private String scoped(String value){return value;}
  /** The object exposed to JavaScript as HousingAndroid. */
  private final class NativeBridge {
    /**
     * Speech input touches views, so each call is moved to the UI thread.
     */
    @JavascriptInterface public void startPhotoSpeech(String current){runOnUiThread(()->photoSpeech.start(current));}
    @JavascriptInterface public void stopPhotoSpeech(String current){runOnUiThread(()->photoSpeech.stop(current));}
    @JavascriptInterface public void cancelPhotoSpeech(){runOnUiThread(()->photoSpeech.cancel());}
    @JavascriptInterface public String aiKeyStatus(){return aiSummary.status();}
    @JavascriptInterface public boolean saveAiKey(String provider,String key){return aiSummary.saveKey(provider,key);}
    /**
     * Request ids must be 1 to 90 letters, digits, "_" or "-"; other ids are ignored without
     * reply.
     */
    @JavascriptInterface public void requestAiSummary(String requestId,String provider,String summary){if(requestId!=null&&requestId.matches("[a-zA-Z0-9_-]{1,90}"))aiSummary.start(requestId,provider,summary);}
    @JavascriptInterface public void requestAiSummaryReview(String requestId,String provider,String summary){if(requestId!=null&&requestId.matches("[a-zA-Z0-9_-]{1,90}"))aiSummary.start(requestId,provider,summary,2);}
    @JavascriptInterface public void cancelAiSummary(){aiSummary.cancel();}
    /**
     * Trims the target and maps null to the empty string; capture() consumes it once.
     */
    @JavascriptInterface public void setCaptureTarget(String target){captureTarget=target==null?"":target.trim();}
    /**
     * The probe sends the fixed text "ping" with mode 3 through its own instance, so it does not
     * disturb a running summary.
     */
    @JavascriptInterface public void probeAiProvider(String requestId,String provider){if(requestId!=null&&requestId.matches("[a-zA-Z0-9_-]{1,90}"))aiProber.start(requestId,provider,"ping",3);}
    @JavascriptInterface public void requestDefectMatch(String requestId,String provider,String description){if(requestId!=null&&requestId.matches("[a-zA-Z0-9_-]{1,90}"))defectMatcher.start(requestId,provider,description,true);}
    @JavascriptInterface public void cancelDefectMatch(){defectMatcher.cancel();}
    /**
     * Only "light" and "dark" are accepted; the choice is saved, then the root and WebView colours
     * are redrawn on the UI thread.
     */
    @JavascriptInterface public void setAppearance(String mode){if(!"light".equals(mode)&&!"dark".equals(mode))return;runOnUiThread(()->{AppAppearance.save(MainActivity.this,mode);boolean dark="dark".equals(mode);AppAppearance.apply(MainActivity.this,appearanceRoot,dark);web.setBackgroundColor(AppAppearance.canvas(dark));});}
    @JavascriptInterface public String appInfo(){try{PackageInfo info=getPackageManager().getPackageInfo(getPackageName(),0);
      // Any lookup or JSON failure yields "{}".
      return new JSONObject().put("version",info.versionName).put("versionCode",info.versionCode).toString();}catch(Exception e){return "{}";} }
    /**
     * Moved to the UI thread because the job reads pendingExport and calls WebView.clearCache.
     */
    @JavascriptInterface public void clearTemporaryCache(){runOnUiThread(MainActivity.this::clearTemporaryCache);}
    /**
     * Reports the records folder size and the whole cache size in bytes while holding the store
     * lock, so no store operation runs during the count.
     */
    @JavascriptInterface public String storageUsage(){synchronized(store){try{return new JSONObject().put("records",fileBytes(new File(getFilesDir(),"records"))).put("cache",fileBytes(getCacheDir())).toString();}catch(Exception e){return "{}";} }}
    /**
     * Every store call locks on store, so bridge calls cannot interleave record changes. A failed
     * restore returns ok=false with a fixed message; the inner try exists because put can throw.
     */
    @JavascriptInterface public String restoreProjects(String archive,String year){synchronized(store){try{return new JSONObject().put("ok",true).put("count",records().restoreProjects(archive,year)).toString();}catch(Exception e){try{return new JSONObject().put("ok",false).put("error","恢复失败，未覆盖现有项目。请检查备份文件及可用空间。").toString();}catch(Exception ignored){return "{}";}}}}
    @JavascriptInterface public void startupReady(){runOnUiThread(()->{if(startup!=null&&!isDestroyed())startup.ready();});}
    @JavascriptInterface public void openMapPicker(String target){runOnUiThread(()->MainActivity.this.openMapPicker(target));}
    @JavascriptInterface public void selectionHaptic(){runOnUiThread(()->web.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK));}
    @JavascriptInterface public void tapHaptic(){runOnUiThread(()->web.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY));}
    /**
     * Reduced motion means the animator duration scale is 0; an unset setting is taken as 1.
     */
    @JavascriptInterface public boolean isReduceMotionEnabled(){return Settings.Global.getFloat(getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f)==0f;}
    @JavascriptInterface public boolean ensureRecordNumbers(String year){synchronized(store){try{records().ensureRecordNumbers(year);return true;}catch(Exception e){return false;}}}
    /**
     * Failures are mapped to plain values: false, "" or -1 depending on the call.
     */
    @JavascriptInterface public String createNumberedRecord(String record,String year){synchronized(store){try{return records().createNumbered(record,year);}catch(Exception e){return "";}}}
    @JavascriptInterface public String loadCurrentRecord(){synchronized(store){return scoped(records().current());}}
    @JavascriptInterface public boolean deleteRecord(String id){synchronized(store){try{records().delete(id);return true;}catch(Exception e){return false;}}}
    @JavascriptInterface public boolean setRecordPinned(String id,boolean pinned){synchronized(store){try{records().setPinned(id,pinned);return true;}catch(Exception e){return false;}}}
    @JavascriptInterface public String listRecords(){ synchronized(store){ return records().list(); }}
    @JavascriptInterface public String loadRecord(String id){ synchronized(store){ return scoped(records().load(id)); }}
    @JavascriptInterface public long saveRecordDraft(String v){synchronized(store){try{return records().saveDraft(v);}catch(Exception e){return -1;}}}
    /**
     * A failed save also shows a toast, since the page gets only false.
     */
    @JavascriptInterface public boolean saveRecord(String v){synchronized(store){try{records().save(v);return true;}catch(Exception e){message("记录保存失败，请立即导出备份并检查可用空间");return false;}}}
    @JavascriptInterface public void openGuideline(String file,String title){runOnUiThread(()->MainActivity.this.openGuideline(file,title));}
    /**
     * Decoding and writing run on the executor; sharing then returns to the UI thread, and any
     * failure reports "error" to the page.
     */
    @JavascriptInterface public void shareWordBase64(String base64,String name,String recordId,String mode,String accountScope){io.execute(()->{try{ArrayList<File> files=new ArrayList<>();files.add(prepareWord(base64,name));runOnUiThread(()->shareWords(files,recordId,mode,"legacy"));}catch(Exception e){runOnUiThread(()->shareResult("error"));}});}
    @JavascriptInterface public void shareWordsBase64(String files,String recordId,String mode,String accountScope){io.execute(()->{try{
      // The JSON text is capped at 200 MiB and must list one or two items, each with "base64" and
      // "name" fields.
      if(files.length()>200*1024*1024)throw new IOException("文件过大");JSONArray array=new JSONArray(files);if(array.length()<1||array.length()>2)throw new IOException("文件数量不正确");
      ArrayList<File> local=new ArrayList<>();for(int i=0;i<array.length();i++){JSONObject item=array.getJSONObject(i);local.add(prepareWord(item.getString("base64"),item.getString("name")));}
      runOnUiThread(()->shareWords(local,recordId,mode,"legacy"));}catch(Exception e){runOnUiThread(()->shareResult("error"));}});}
    @JavascriptInterface public void exportBase64(String base64, String name, String mime) {
      try {
        // Runs directly on the bridge thread. The Base64 text is capped at 160 MiB and only Word,
        // JSON and PDF MIME types are accepted.
        if (base64.length() > 160 * 1024 * 1024) throw new IOException("文件过大");
        String safe=name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_"); if(safe.length()>100) safe=safe.substring(0,100);
        if(!Arrays.asList("application/vnd.openxmlformats-officedocument.wordprocessingml.document","application/json","application/pdf").contains(mime))throw new IOException();
        // The "export-<millis>-" prefix is what clearTemporaryCache looks for and what the
        // saved-file dialog strips off.
        File output = new File(getCacheDir(), "export-" + System.currentTimeMillis() + "-" + safe);
        try (OutputStream out = new FileOutputStream(output)) { out.write(Base64.decode(base64, Base64.DEFAULT)); }
        String suggested=safe;runOnUiThread(()->requestSave(output,mime,suggested));
      } catch(Exception e){runOnUiThread(()->exportResult("error"));}
    }
  }
}
