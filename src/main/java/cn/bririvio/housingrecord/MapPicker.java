/*
 * Shows a bottom-sheet dialog where the user picks a house location on an AMap map and confirms a
 * free-text address, with coordinates when a point was chosen. open() asks for map consent once,
 * remembers it in shared preferences, then showMap() builds every view, creates the map through
 * createMap() and starts a one-shot location fix. Map taps, POI taps and the first location fix
 * all go through select(), which moves the marker and starts an asynchronous reverse geocode. SDK
 * callbacks are posted to one main-thread handler, and three counters (revision, mapRevision,
 * locationRevision) let late callbacks see that they are stale. Dismissing the dialog runs
 * dispose(), which tears everything down once and then runs the dismissed callback.
 */
package cn.bririvio.housingrecord;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.ExceptionLogger;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.Locale;

final class MapPicker {
  /**
   * address is always trimmed and non-empty; latitude and longitude are both null when the user
   * only typed an address and never selected a point.
   */
  interface Result { void selected(String address, Double latitude, Double longitude); }
  private final Activity activity;
  private final Result result;
  private final Runnable dismissed;
  private final boolean dark;
  /**
   * Theme colours are picked once in the constructor from the dark flag; because they are final, a
   * theme change needs a new picker.
   */
  private final int PRIMARY, INK, SECONDARY, MUTED, CANVAS, SURFACE, PALE, BORDER;
  /**
   * Location, geocode, tile and exception-logger callbacks are posted here so that UI state is
   * only touched on the main thread; dispose() clears every pending message at once.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AlertDialog consent; private Dialog dialog; private TextureMapView mapView; private TextView mapStatus, locationStatus, addressStatus; private EditText address; private ImageButton locate; private Button confirm; private AMap map; private FrameLayout mapFrame;
  /**
   * revision guards address lookups and their slow-query timer, mapRevision guards the map-load
   * timeout, and locationRevision guards location callbacks. programmatic silences the text
   * watcher during setAddress, and editing records typing since the last selection.
   */
  private LinearLayout statusPanel; private Marker houseMarker; private LatLng selected, current; private int mapRevision, revision, locationRevision; private boolean closed, resumed, loadingLocation, programmatic, editing, mapProblem; private AMapLocationClient locator; private AMapLocation lastFix; private LocationSource.OnLocationChangedListener blueDot; private Runnable locationTimeout;
  /**
   * No views are built here; every view field stays null until showMap(), which is why status()
   * and stopLocation() null-check them.
   */
  MapPicker(Activity activity, Result r, Runnable dismissed) { this.activity=activity; result=r; this.dismissed=dismissed; dark=AppAppearance.dark(activity); PRIMARY=dark?0xFF8BB7FF:0xFF0056D6; INK=dark?0xFFF2F2F0:0xFF1A1A1A; SECONDARY=dark?0xFFC9C9C4:0xFF474744; MUTED=dark?0xFF989894:0xFF8A8A86; CANVAS=AppAppearance.canvas(dark); SURFACE=AppAppearance.surface(dark); PALE=dark?0xFF262625:0xFFF0F0EE; BORDER=dark?0xFF3A3A38:0xFFE5E5E3; }
  /**
   * Converts dp to pixels and rounds, e.g. dp(16) at density 2.75 gives round(44.0) = 44.
   */
  private int dp(float v){ return Math.round(v * activity.getResources().getDisplayMetrics().density); }
  /**
   * The neutral button gets a null listener in the builder and a real one in onShow, so tapping it
   * opens the policy page without the automatic dismissal AlertDialog applies to builder buttons.
   * Cancel and back call close(); with no map dialog yet, that goes straight to dispose() and the
   * dismissed callback. A failed startActivity, such as no app to view the link, is ignored.
   */
  void open() { if (activity.getSharedPreferences("map-consent",Context.MODE_PRIVATE).getBoolean("amap-v1",false)) showMap(); else { consent=new AlertDialog.Builder(activity, AppAppearance.dialogTheme(activity)).setTitle("使用地图选择房屋位置")
        .setMessage("地图与定位由高德提供。使用时，高德会处理位置信息、网络及必要设备信息，用于显示地图、获取当前位置和查询地址。你也可以取消并手动填写房屋地址。")
        .setNeutralButton("查看隐私政策",null).setNegativeButton("取消",(d,w)->close()).setPositiveButton("同意并继续",(d,w)->{activity.getSharedPreferences("map-consent",Context.MODE_PRIVATE).edit().putBoolean("amap-v1",true).apply();showMap();})
        .setOnCancelListener(d->close()).create(); consent.setOnShowListener(d->consent.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://lbs.amap.com/pages/privacy/")));}catch(Exception ignored){}})); consent.show(); }}
  /**
   * Rounded rectangle used for most backgrounds; line adds a 1dp BORDER stroke.
   */
  private GradientDrawable surface(int color, int radiusDp, boolean line){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radiusDp)); if(line)d.setStroke(dp(1),BORDER); return d; }
  /**
   * Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the top
   * corners are rounded by 24dp.
   */
  private GradientDrawable sheetSurface(int color){ GradientDrawable d=new GradientDrawable(); d.setColor(color); float r=dp(24); d.setCornerRadii(new float[]{r,r,r,r,0,0,0,0}); return d; }
  /**
   * The disabled state is added first because StateListDrawable uses the first matching entry, and
   * the empty state set matches everything. The ripple mask is an opaque rounded shape, so the
   * ripple stays inside the corners.
   */
  private Drawable touchSurface(boolean fill, int radius){
    StateListDrawable s=new StateListDrawable();
    s.addState(new int[]{-android.R.attr.state_enabled},surface(dark?0xFF262625:0xFFE7E7E4,radius,false));
    GradientDrawable normal=surface(SURFACE,radius,!fill);
    // setColors replaces the solid SURFACE colour, so filled buttons show a diagonal gradient.
    if(fill){ normal.setOrientation(GradientDrawable.Orientation.TL_BR); normal.setColors(new int[]{0xFF004FCE,0xFF005FDC,0xFF0072DF}); }
    s.addState(new int[0],normal);
    return new RippleDrawable(ColorStateList.valueOf(fill?0x33000000:0x220056D6),s,surface(SURFACE,radius,false));
  }
  private TextView text(String s,int sp){ TextView t=new TextView(activity); t.setText(s); t.setTextSize(sp); t.setTextColor(INK); t.setFontFeatureSettings("kern"); return t; }
  /**
   * An empty message hides the line. The status panel is hidden only when both the map line and
   * the location line are hidden; addressStatus lives in the address box instead. statusPanel is
   * null until showMap(), hence the guard.
   */
  private void status(TextView view, String message){ view.setText(message); view.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE); if(statusPanel!=null) statusPanel.setVisibility(mapStatus.getVisibility()==View.GONE&&locationStatus.getVisibility()==View.GONE?View.GONE:View.VISIBLE); }
  /**
   * A radius of 999dp, far beyond the button height, gives fully rounded ends. As in touchSurface,
   * the disabled text colour is listed before the catch-all state.
   */
  private Button button(String label,boolean fill,Runnable action){ Button b=new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(15); b.setTypeface(null,Typeface.BOLD); b.setGravity(Gravity.CENTER); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(44)); b.setMinimumHeight(dp(44)); b.setPadding(dp(16),dp(10),dp(16),dp(10)); b.setStateListAnimator(null); b.setElevation(0); b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},new int[0]},new int[]{0xFF9C9C98,fill?Color.WHITE:INK})); b.setBackground(touchSurface(fill,999)); b.setOnClickListener(v->action.run()); return b; }
  /**
   * The drawable is looked up by name at runtime through getIdentifier, so a renamed resource only
   * fails when the icon is built.
   */
  private ImageButton icon(String name,String desc,Runnable action){ ImageButton b=new ImageButton(activity); b.setImageResource(activity.getResources().getIdentifier(name,"drawable",activity.getPackageName())); b.setImageTintList(ColorStateList.valueOf(INK)); b.setContentDescription(desc); b.setTooltipText(desc); b.setScaleType(ImageView.ScaleType.CENTER_INSIDE); b.setPadding(dp(12),dp(12),dp(12),dp(12)); b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x331A1A1A),surface(SURFACE,999,false),surface(SURFACE,999,false))); b.setStateListAnimator(null); b.setOnClickListener(v->action.run()); return b; }
  private LinearLayout.LayoutParams row(int w,int h){ return new LinearLayout.LayoutParams(w,h); }
  /**
   * The spacer is 1px wide and adds only height.
   */
  private void spacer(LinearLayout parent,int h){ parent.addView(new View(activity),row(1,dp(h))); }
  /**
   * Builds the sheet, the map and the location request; it runs only after consent.
   */
  private void showMap(){
    // The consent callback can fire after close() or while the activity is finishing, so nothing
    // is built then.
    if(closed||activity.isFinishing())return;
    // The privacy flags for map, location and search are set before any map, location client or
    // geocode search is created, which the AMap SDKs expect.
    MapsInitializer.updatePrivacyShow(activity,true,true); MapsInitializer.updatePrivacyAgree(activity,true);
    AMapLocationClient.updatePrivacyShow(activity,true,true); AMapLocationClient.updatePrivacyAgree(activity,true);
    ServiceSettings.updatePrivacyShow(activity,true,true); ServiceSettings.updatePrivacyAgree(activity,true);
    MapsInitializer.setProtocol(2);
    ServiceSettings.getInstance().setProtocol(ServiceSettings.HTTPS);
    // A full-screen, no-action-bar theme is used; the window is later resized and anchored to the
    // bottom to act as a sheet.
    dialog=new Dialog(activity,dark?android.R.style.Theme_Material_NoActionBar:android.R.style.Theme_Material_Light_NoActionBar); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16),dp(10),dp(16),dp(16)); root.setBackground(sheetSurface(SURFACE)); root.setClipToOutline(true);
    View grab=new View(activity); GradientDrawable grabShape=new GradientDrawable(); grabShape.setColor(BORDER); grabShape.setCornerRadius(dp(2)); grab.setBackground(grabShape); LinearLayout.LayoutParams grabP=row(dp(36),dp(4)); grabP.gravity=Gravity.CENTER_HORIZONTAL; root.addView(grab,grabP); spacer(root,10);
    // The close button uses a PALE resting fill in place of the plain SURFACE icon background.
    LinearLayout head=new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL); LinearLayout headTextBox=new LinearLayout(activity); headTextBox.setOrientation(LinearLayout.VERTICAL); TextView headTitle=text("选择房屋位置",20); headTitle.setTypeface(null,Typeface.BOLD); headTextBox.addView(headTitle); head.addView(headTextBox,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); ImageButton closeButton=icon("ic_ui_close","取消位置选择",this::close); closeButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x331A1A1A),surface(PALE,999,false),surface(SURFACE,999,false))); head.addView(closeButton,row(dp(44),dp(44))); root.addView(head); spacer(root,10);
    // Height 0 with weight 1 lets the map take all vertical space left after the other rows.
    mapFrame=new FrameLayout(activity); mapFrame.setBackground(surface(CANVAS,20,true)); mapFrame.setClipToOutline(true); root.addView(mapFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
    LinearLayout mapTools=new LinearLayout(activity); mapTools.setOrientation(LinearLayout.VERTICAL); mapTools.setGravity(Gravity.CENTER_HORIZONTAL);
    // The zoom buttons check map for null because map is null whenever createMap() failed or the
    // map was destroyed.
    LinearLayout zoomControls=new LinearLayout(activity); zoomControls.setOrientation(LinearLayout.VERTICAL); zoomControls.setBackground(surface(SURFACE,16,true)); zoomControls.setElevation(dp(2)); zoomControls.setClipToOutline(true); zoomControls.addView(icon("ic_ui_plus","放大地图",()->{if(map!=null)map.animateCamera(CameraUpdateFactory.zoomIn());}),row(dp(44),dp(44))); View zoomDivider=new View(activity); zoomDivider.setBackgroundColor(0xFF2C2C2A); LinearLayout.LayoutParams dividerParams=row(dp(24),dp(1)); dividerParams.gravity=Gravity.CENTER; zoomControls.addView(zoomDivider,dividerParams); zoomControls.addView(icon("ic_ui_minus","缩小地图",()->{if(map!=null)map.animateCamera(CameraUpdateFactory.zoomOut());}),row(dp(44),dp(44))); mapTools.addView(zoomControls); spacer(mapTools,10);
    // The locate button recentres at once on the last known fix, if any, and then asks for a fresh
    // one. The refresh button reloads an existing map and restarts the load timeout; when no map
    // exists, such as after an init failure, it rebuilds one through createMap().
    locate=icon("ic_ui_map_pin","重新定位并回到当前位置",()->{if(current!=null&&map!=null)map.animateCamera(CameraUpdateFactory.newLatLngZoom(current,17f));requestLocationWithPermission();}); locate.setImageTintList(ColorStateList.valueOf(PRIMARY)); locate.setElevation(dp(2)); mapTools.addView(locate,row(dp(48),dp(48))); FrameLayout.LayoutParams tools=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.RIGHT); tools.setMargins(dp(12),dp(12),dp(12),dp(18)); mapFrame.addView(mapTools,tools); ImageButton refresh=icon("ic_ui_refresh","重新加载地图",()->{if(map!=null){map.reloadMap();watchMapLoad();}else createMap();}); FrameLayout.LayoutParams refreshParams=new FrameLayout.LayoutParams(dp(44),dp(44),Gravity.TOP|Gravity.RIGHT); refreshParams.setMargins(dp(12),dp(12),dp(12),0); mapFrame.addView(refresh,refreshParams);
    // Both status lines start visible with loading text and are cleared through status() as loads
    // finish.
    statusPanel=new LinearLayout(activity); statusPanel.setOrientation(LinearLayout.VERTICAL); statusPanel.setPadding(0,dp(8),0,0); mapStatus=text("正在加载高德地图…",12); mapStatus.setTextColor(SECONDARY); mapStatus.setMaxLines(2); statusPanel.addView(mapStatus); locationStatus=text("正在获取当前位置…",12); locationStatus.setTextColor(MUTED); locationStatus.setMaxLines(2); statusPanel.addView(locationStatus); root.addView(statusPanel);
    spacer(root,10);
    LinearLayout addressBox=new LinearLayout(activity); addressBox.setOrientation(LinearLayout.VERTICAL); addressBox.setPadding(dp(12),dp(12),dp(12),dp(10)); addressBox.setBackground(surface(CANVAS,16,false)); TextView addressTitle=text("房屋地址",15); addressTitle.setTypeface(null,Typeface.BOLD); addressBox.addView(addressTitle); spacer(addressBox,8);
    // The focus listener swaps in a new background so the stroke turns PRIMARY while editing and
    // back to BORDER afterwards.
    address=new EditText(activity); address.setTextSize(16); address.setTextColor(INK); address.setHintTextColor(MUTED); address.setMinLines(2); address.setMaxLines(3); address.setGravity(Gravity.TOP|Gravity.LEFT); address.setPadding(dp(12),dp(10),dp(12),dp(10)); address.setBackground(surface(SURFACE,14,true)); address.setHint("请输入房屋地址"); address.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); address.setSelectAllOnFocus(false); address.setOnFocusChangeListener((v,has)->{ GradientDrawable bg=surface(SURFACE,14,true); bg.setStroke(dp(1),has?PRIMARY:BORDER); address.setBackground(bg); }); addressBox.addView(address,row(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    addressStatus=text("",12); addressStatus.setVisibility(View.GONE); addressStatus.setTextColor(SECONDARY); addressStatus.setPadding(0,dp(7),0,0); addressStatus.setMaxLines(2); addressBox.addView(addressStatus); root.addView(addressBox);
    spacer(root,10);
    LinearLayout bottom=new LinearLayout(activity); bottom.setGravity(Gravity.CENTER_VERTICAL);
    Button cancel=button("取消",false,this::close); LinearLayout.LayoutParams cancelParams=row(dp(80),dp(48)); cancelParams.setMargins(0,0,dp(10),0); bottom.addView(cancel,cancelParams);
    // Confirm starts disabled and is toggled only by the text watcher. Blank trimmed text is
    // ignored, and coordinates are passed only when a point was selected. close() runs after the
    // result callback.
    confirm=button("确认位置",true,()->{String value=address.getText().toString().trim(); if(value.isEmpty())return; result.selected(value,selected==null?null:selected.latitude,selected==null?null:selected.longitude); close();}); confirm.setEnabled(false); bottom.addView(confirm,new LinearLayout.LayoutParams(0,dp(48),1)); root.addView(bottom);
    // User edits invalidate any pending reverse-geocode result
    address.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ if(!programmatic){ editing=true; revision++; } confirm.setEnabled(s.toString().trim().length()>0);} public void afterTextChanged(Editable s){} });
    DrawerDrag.attach(root,root,this::close); DrawerDrag.attach(head,root,this::close); DrawerDrag.attach(headTextBox,root,this::close); DrawerDrag.attach(grab,root,this::close);
    // dialog.show() comes before the window setup, and dismissal always leads to dispose().
    // heightBox is a one-element array so the layout listener can update it. For example, with
    // 2400px height and density 2.75, min(2064, 2090) gives 2064px. The exception logger installed
    // below posts to the handler, flags mapProblem and shows a status line; dispose() removes it
    // again.
    dialog.setContentView(root); dialog.setOnDismissListener(d->dispose()); dialog.setCanceledOnTouchOutside(false); dialog.show(); Window sheetWindow=dialog.getWindow(); if(sheetWindow!=null){ sheetWindow.setBackgroundDrawableResource(android.R.color.transparent); sheetWindow.setDimAmount(0.32f); sheetWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); sheetWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); final int[] heightBox={Math.min((int)(activity.getResources().getDisplayMetrics().heightPixels*0.86),dp(760))}; int maxHeight=heightBox[0]; sheetWindow.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); sheetWindow.getAttributes().windowAnimations=R.style.MapSheetAnimation; sheetWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,maxHeight); View decor=sheetWindow.getDecorView();
      // Shrink the sheet to the visible frame (e.g. when the keyboard opens) and hide zoom controls when space is tight
      decor.getViewTreeObserver().addOnGlobalLayoutListener(()->{ if(closed||!dialog.isShowing())return; Rect visible=new Rect(); decor.getWindowVisibleDisplayFrame(visible); int next=Math.min(maxHeight,visible.height()-dp(24)); if(next>0&&next!=heightBox[0]){ heightBox[0]=next; zoomControls.setVisibility(next<maxHeight-dp(80)?View.GONE:View.VISIBLE); sheetWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,next); ViewGroup.LayoutParams params=root.getLayoutParams(); params.height=next; root.setLayoutParams(params);} }); } MapsInitializer.setExceptionLogger(new ExceptionLogger(){ public void onException(final Throwable t){handler.post(()->{if(closed)return;String message=String.valueOf(t.getMessage());mapProblem=true;status(mapStatus,message.contains("SERVICE_NOT_EXIST")?"地图服务未开通，请检查高德 Key 的地图服务配置":"地图加载异常，请重载地图或手动填写地址");});} public void onDownloaderException(final int type,final int errorCode){handler.post(()->{if(!closed){mapProblem=true;status(mapStatus,"地图下载失败（"+type+"），请检查网络后重载");}});} }); createMap(); requestLocationWithPermission(); }
  /**
   * destroyMap() runs first so the frame holds only one map view, added at index 0 to sit under
   * the tools and refresh button. The camera starts on selected, else current, else a fixed
   * default coordinate. loadedMap makes callbacks from a replaced map no-ops. A successful load or
   * tile bumps mapRevision, cancelling watchMapLoad's timeout. The marker is restored after a
   * rebuild, and LinkageError is caught alongside Exception so a missing native library only shows
   * a status line.
   */
  private void createMap(){ if(closed)return; try{mapProblem=false;destroyMap();mapView=new TextureMapView(activity);mapView.onCreate(null);mapFrame.addView(mapView,0,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));map=mapView.getMap(); if(dark)map.setMapType(AMap.MAP_TYPE_NIGHT); map.getUiSettings().setZoomControlsEnabled(false); map.getUiSettings().setScaleControlsEnabled(true); map.getUiSettings().setMyLocationButtonEnabled(false); map.getUiSettings().setRotateGesturesEnabled(false); map.getUiSettings().setTiltGesturesEnabled(false); map.moveCamera(CameraUpdateFactory.newLatLngZoom(selected==null?(current==null?new LatLng(31.380,120.980):current):selected,16)); map.setLocationSource(new LocationSource(){public void activate(OnLocationChangedListener listener){blueDot=listener; if(lastFix!=null)listener.onLocationChanged(lastFix);}public void deactivate(){blueDot=null;}}); map.setMyLocationStyle(new MyLocationStyle().myLocationType(0).showMyLocation(true)); map.setMyLocationEnabled(true); map.setOnMapClickListener(p->select(p,null)); map.setOnPOIClickListener(poi->select(poi.getCoordinate(),null)); final AMap loadedMap=map; map.setOnMapLoadedListener(()->{if(closed||map!=loadedMap)return;mapRevision++;if(!mapProblem)status(mapStatus,"");}); map.setTileLoadCallback((ok,category,message)->handler.post(()->{if(closed||map!=loadedMap)return;if(ok){mapRevision++;mapProblem=false;status(mapStatus,"");}else{mapProblem=true;status(mapStatus,"底图加载失败，请检查网络或 Key 的地图服务后重载");}})); if(selected!=null)houseMarker=map.addMarker(new MarkerOptions().position(selected).title("房屋位置").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))); resume(); watchMapLoad(); }catch(Exception|LinkageError e){status(mapStatus,"地图初始化失败，请重载地图或手动填写地址");} }
  /**
   * Token check example: mapRevision 3 becomes 4 here; a later load bumps it to 5, so after 18000
   * ms the timer sees 4 ≠ 5 and leaves the status alone.
   */
  private void watchMapLoad(){ final int token=++mapRevision; status(mapStatus,"正在加载高德地图…"); handler.postDelayed(()->{if(!closed&&token==mapRevision)status(mapStatus,"地图加载超时，请检查网络或 Key 配置后点击刷新按钮");},18000); }
  /**
   * programmatic keeps the watcher from setting editing or bumping revision, so a pending lookup
   * survives; confirm is still enabled by the non-empty text.
   */
  private void setAddress(String text){ programmatic=true; address.setText(text); programmatic=false; }
  // The revision token discards reverse-geocode results that arrive after a newer selection or a manual edit
  private void select(LatLng point,String resolvedAddress){ if(closed||map==null)return; selected=point; editing=false; final int token=++revision; if(houseMarker==null)houseMarker=map.addMarker(new MarkerOptions().position(point).title("房屋位置").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))); else houseMarker.setPosition(point); if(resolvedAddress!=null&&!resolvedAddress.trim().isEmpty()){setAddress(resolvedAddress);status(addressStatus,"");return;} setAddress(String.format(Locale.ROOT,"纬度 %.6f，经度 %.6f",point.latitude,point.longitude)); status(addressStatus,"正在查询所选地址…"); handler.postDelayed(()->{if(!closed&&token==revision&&!editing)status(addressStatus,"地址查询较慢，可修改地址后确认，或重新点选");},10000); try{ GeocodeSearch search=new GeocodeSearch(activity); search.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener(){public void onRegeocodeSearched(RegeocodeResult result,int code){handler.post(()->{if(closed||token!=revision||editing)return;revision++;if(code==AMapException.CODE_AMAP_SUCCESS&&result!=null&&result.getRegeocodeAddress()!=null&&result.getRegeocodeAddress().getFormatAddress()!=null&&!result.getRegeocodeAddress().getFormatAddress().trim().isEmpty()){setAddress(result.getRegeocodeAddress().getFormatAddress());status(addressStatus,"");}else status(addressStatus,"地址查询失败（"+code+"），可手动填写或重新点选");});} public void onGeocodeSearched(GeocodeResult result,int code){}}); search.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(point.latitude,point.longitude),100f,GeocodeSearch.AMAP)); }catch(Exception e){revision++;status(addressStatus,"地址查询不可用，请手动修改地址");} }
  /**
   * Either fine or coarse permission is enough. Otherwise both are requested with request code
   * 103, and this class does not handle the answer itself.
   */
  private void requestLocationWithPermission(){ if(closed)return; if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED||activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)requestLocation(); else activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},103); }
  /**
   * The permission check is repeated because this can run straight from a permission result.
   * stopLocation() first tears down any earlier client and timer. The request is one-shot with no
   * cache and a 20 s HTTP timeout, backed by a separate 25 s timer. Listed error codes map to
   * readable reasons, and non-finite or out-of-range coordinates (such as latitude 95) are
   * rejected. A good fix feeds the blue dot, zooms to 17 and auto-selects only when nothing is
   * selected and the user is not typing; an empty fix address falls through to reverse geocoding.
   * Every outcome ends in stopLocation().
   */
  void requestLocation(){ if(closed||dialog==null||!dialog.isShowing())return; if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED&&activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){status(locationStatus,"未授予定位权限，可点选地图或手填地址");return;} stopLocation(); loadingLocation=true; final int token=++locationRevision; locate.setEnabled(false); status(locationStatus,"正在获取当前位置…"); try{ locator=new AMapLocationClient(activity.getApplicationContext()); AMapLocationClientOption option=new AMapLocationClientOption(); option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); option.setOnceLocation(true); option.setOnceLocationLatest(true); option.setNeedAddress(true); option.setOffset(true); option.setLocationCacheEnable(false); option.setHttpTimeOut(20000); AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS); locator.setLocationOption(option); locator.setLocationListener(l->handler.post(()->{ if(closed||token!=locationRevision||!loadingLocation)return; if(l==null||l.getErrorCode()!=AMapLocation.LOCATION_SUCCESS){String reason=l==null?"未知错误":l.getErrorCode()==AMapLocation.ERROR_CODE_FAILURE_CONNECTION?"网络或定位服务不可用":l.getErrorCode()==AMapLocation.ERROR_CODE_FAILURE_AUTH?"Key 或签名配置不匹配":l.getErrorCode()==AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION?"缺少定位权限":l.getErrorCode()==AMapLocation.ERROR_CODE_FAILURE_WIFI_INFO?"请开启系统定位服务":"错误码 "+l.getErrorCode();stopLocation();status(locationStatus,"定位失败："+reason+"，点击定位按钮重试");return;} if(!Double.isFinite(l.getLatitude())||!Double.isFinite(l.getLongitude())||Math.abs(l.getLatitude())>90||Math.abs(l.getLongitude())>180){stopLocation();status(locationStatus,"定位坐标无效，请点击定位按钮重试");return;} lastFix=l; current=new LatLng(l.getLatitude(),l.getLongitude()); if(blueDot!=null)blueDot.onLocationChanged(l); if(map!=null)map.animateCamera(CameraUpdateFactory.newLatLngZoom(current,17)); status(locationStatus,""); if(selected==null&&!editing)select(current,l.getAddress()); stopLocation(); })); locationTimeout=()->{if(!closed&&token==locationRevision&&loadingLocation){stopLocation();status(locationStatus,"定位超时，请点击定位按钮重试，或点选地图");}}; handler.postDelayed(locationTimeout,25000); locator.startLocation(); }catch(Exception e){stopLocation();status(locationStatus,"定位启动失败，请点击定位按钮重试或手动填写");} }
  /**
   * Safe to call repeatedly: it clears the loading flag, re-enables the locate button, cancels the
   * timeout and destroys the client.
   */
  private void stopLocation(){ loadingLocation=false; if(locate!=null)locate.setEnabled(true); if(locationTimeout!=null)handler.removeCallbacks(locationTimeout); if(locator!=null){locator.stopLocation();locator.onDestroy();locator=null;} }
  /**
   * The resumed flag keeps onResume and onPause paired, so repeated resume calls do nothing.
   */
  void resume(){ if(closed||mapView==null||resumed)return; mapView.onResume(); resumed=true; }
  /**
   * An in-flight location request is stopped rather than left running while paused; the user
   * restarts it with the locate button.
   */
  void pause(){ if(mapView!=null&&resumed){mapView.onPause(); resumed=false;} if(loadingLocation){stopLocation(); if(locationStatus!=null)status(locationStatus,"定位已暂停，点击定位按钮重新定位");} }
  void lowMemory(){ if(mapView!=null)mapView.onLowMemory(); }
  /**
   * Pauses first if resumed, then destroys. Clearing map, houseMarker and blueDot turns later
   * callbacks that check map into no-ops.
   */
  private void destroyMap(){ if(mapView!=null){ if(resumed)mapView.onPause(); resumed=false; mapView.onDestroy(); mapFrame.removeView(mapView); mapView=null; map=null; houseMarker=null; blueDot=null; } }
  /**
   * Runs only once. Bumping both counters voids callbacks that were already posted,
   * removeCallbacksAndMessages(null) drops every pending timer, and dismissed runs last.
   */
  private void dispose(){ if(closed)return; closed=true; revision++; locationRevision++; stopLocation(); handler.removeCallbacksAndMessages(null); destroyMap(); MapsInitializer.setExceptionLogger(null); dismissed.run(); }
  /**
   * Dismissing a showing map dialog reaches dispose() through its dismiss listener; with no dialog
   * showing, such as during consent, dispose() is called directly. Dismissing consent does not
   * fire its cancel listener.
   */
  void close(){ if(consent!=null&&consent.isShowing())consent.dismiss(); if(dialog!=null&&dialog.isShowing())dialog.dismiss(); else dispose(); }
}
