/*
 * Bundles many unrelated behaviours behind one class: each instance holds an integer type code and
 * a target object, and each method casts that target to the one kind it works with. Constructors
 * set the code and build or store the target, such as a header name/value list, an access-ordered
 * map, a ContentInfo or its builder, an application context, text helpers or a gesture detector.
 * Menu callbacks forward to presenters, action menu views and toolbars, inset handling updates app
 * bar and coordinator layouts, and the header methods edit a flat list of alternating names and
 * values. Calling a method on a holder built for another target throws ClassCastException, so each
 * method must be paired with its matching constructor.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.ContentInfo;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiTypeHolder implements MenuPresenterCallback, MenuModelCallback, InsetsListener, ItemHoverListener, ContentPayload, ContentPayloadBuilder, MetadataLoader, HolderContract, ValueConverter {

    /**
     * Code chosen by the constructor; only toString and onApplyWindowInsets read it to pick a
     * branch.
     */
    public final int type;

    /**
     * The object every method casts and works on; its concrete class depends on which constructor
     * ran.
     */
    public final Object target;

    /**
     * Stores code and target as given, so the caller must make the target match what the code's
     * branches in toString and onApplyWindowInsets cast it to.
     */
    public MultiTypeHolder(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Builds the target from the code alone; any code other than 8, 18 or 21 gets a
     * NodeProviderBridge that is handed this holder.
     */
    public MultiTypeHolder(int type) {
        this.type = type;
        switch (type) {
            case 8: {
                PoolCore client = new PoolCore(TaskQueue.shared);
                this.target = client;
                break;
            }
            case 18: {
                // Backing list for the header methods; names and values go in as pairs, so a
                // capacity of 20 holds ten headers before growing.
                ArrayList<String> list = new ArrayList<>(20);
                this.target = list;
                break;
            }
            case 21: {
                // The final true makes iteration follow access order, least recently used first,
                // so a get or put moves that entry to the end.
                LinkedHashMap<Object, Object> calls = new LinkedHashMap<>(
                        0, 0.75F, true
                );
                this.target = calls;
                break;
            }
            default: {
                // The bridge receives this holder while construction is still under way, before
                // target has been assigned.
                NodeProviderBridge mOptionalShortBlock = new NodeProviderBridge(this);
                this.target = mOptionalShortBlock;
                break;
            }
        }
    }

    public MultiTypeHolder(ContentInfo content) {
        this.type = 10;
        // getClass acts as a null check: a null content throws NullPointerException before
        // anything is stored.
        content.getClass();
        this.target = content;
    }

    public MultiTypeHolder(ClipData clip, int flags) {
        type = 9;
        // Type 9 holds a ContentInfo builder from ContentInfoApi; setLinkUri, setExtras, setFlags
        // and build all operate on it.
        target = ContentInfoApi.createBuilder(clip, flags);
    }

    public MultiTypeHolder(Context context) {
        this.type = 13;
        // Only the application context is kept, not the context passed in.
        this.target = context.getApplicationContext();
    }

    /** Maps a file name to a MIME type, falling back to "text/plain". */
    public static String guessMimeType(String fileName) {
        // The platform's name-based table is consulted first; the extension switch below runs only
        // when it has no answer.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null) {
            // Only the text after the last dot counts, so "site.tar.gz" yields "gz"; a name with
            // no dot skips straight to the plain-text fallback.
            int dot = fileName.lastIndexOf('.');
            if (dot != -1) {
                // Lower-casing makes the match case-insensitive: "CLIP.WEBM" becomes "webm" and
                // maps to "video/webm" when the platform table had no entry.
                String extension = fileName.substring(dot + 1).toLowerCase();
                switch (extension) {
                    case "gz":
                    case "tgz":
                        mimeType = "application/gzip";
                        break;
                    case "js":
                    case "mjs":
                        mimeType = "text/javascript";
                        break;
                    case "bmp":
                        mimeType = "image/bmp";
                        break;
                    case "css":
                        mimeType = "text/css";
                        break;
                    case "gif":
                        mimeType = "image/gif";
                        break;
                    case "htm":
                    case "html":
                    case "shtm":
                    case "ehtml":
                    case "shtml":
                        mimeType = "text/html";
                        break;
                    case "ico":
                        mimeType = "image/x-icon";
                        break;
                    case "jpg":
                    case "pjp":
                    case "jfif":
                    case "jpeg":
                    case "pjpeg":
                        mimeType = "image/jpeg";
                        break;
                    case "m4a":
                        mimeType = "audio/x-m4a";
                        break;
                    case "m4v":
                    case "mp4":
                        mimeType = "video/mp4";
                        break;
                    case "mht":
                    case "mhtml":
                        mimeType = "multipart/related";
                        break;
                    case "mp3":
                        mimeType = "audio/mpeg";
                        break;
                    case "mpg":
                    case "mpeg":
                        mimeType = "video/mpeg";
                        break;
                    case "oga":
                    case "ogg":
                    case "opus":
                        mimeType = "audio/ogg";
                        break;
                    case "ogm":
                    case "ogv":
                        mimeType = "video/ogg";
                        break;
                    case "pdf":
                        mimeType = "application/pdf";
                        break;
                    case "png":
                        mimeType = "image/png";
                        break;
                    case "svg":
                    case "svgz":
                        mimeType = "image/svg+xml";
                        break;
                    case "tif":
                    case "tiff":
                        mimeType = "image/tiff";
                        break;
                    case "wav":
                        mimeType = "audio/wav";
                        break;
                    case "xht":
                    case "xhtm":
                    case "xhtml":
                        mimeType = "application/xhtml+xml";
                        break;
                    case "xml":
                        mimeType = "text/xml";
                        break;
                    case "zip":
                        mimeType = "application/zip";
                        break;
                    case "apng":
                        mimeType = "image/apng";
                        break;
                    case "flac":
                        mimeType = "audio/flac";
                        break;
                    case "json":
                        mimeType = "application/json";
                        break;
                    case "wasm":
                        mimeType = "application/wasm";
                        break;
                    case "webm":
                        mimeType = "video/webm";
                        break;
                    case "webp":
                        mimeType = "image/webp";
                        break;
                    case "woff":
                        mimeType = "application/font-woff";
                        break;
                    default:
                        mimeType = null;
                        break;
                }
            }
        }
        // An unknown extension and a missing dot both leave mimeType null, so names like "notes"
        // or "data.xyz" come back as "text/plain".
        if (mimeType == null) {
            return "text/plain";
        }
        return mimeType;
    }

    @Override
    public void onItemHoverEnter(
            MenuModel menu,
            MenuItemModel item
    ) {
        // For hover events the target is a CascadingPopup, whose handler schedules the delayed
        // hover work.
        CascadingPopup combinedController
                = (CascadingPopup) target;
        Handler combinedHandler
                = combinedController.subMenuHoverHandler;
        // A null token removes every pending callback and message on the handler, so hovering any
        // item cancels earlier delayed hover actions for all menus.
        combinedHandler.removeCallbacksAndMessages(null);
        ArrayList<ShownMenuInfo> combinedEntries
                = combinedController.showingMenus;
        // Looks up the hovered menu among the showing menus by identity; a menu not in the list
        // gets no delayed action.
        int index = -1;
        for (int i = 0, end = combinedEntries.size(); i < end; i++) {
            if (menu == combinedEntries.get(i).menu) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        // The entry after the hovered menu is passed on: with showing menus [A, B], hovering in A
        // passes B and hovering in B passes null.
        index += 1;
        ShownMenuInfo nextEntry
                = index < combinedEntries.size()
                ? combinedEntries.get(index) : null;
        Runnable runnable = new HoverRunnable(
                this,
                nextEntry,
                item,
                menu
        );
        long nearestUptime = SystemClock.uptimeMillis();
        long duration = 200L;
        // The menu serves as the token so onItemHoverExit can cancel just this runnable; it runs
        // 200 ms of uptime after the hover.
        combinedHandler.postAtTime(
                runnable,
                menu,
                nearestUptime + duration
        );
    }

    @Override
    public void onItemHoverExit(MenuModel menu, MenuItem item) {
        CascadingPopup combinedController
                = (CascadingPopup) target;
        Handler combinedHandler
                = combinedController.subMenuHoverHandler;
        // Removes only callbacks posted with this menu as token, cancelling a hover action that
        // has not yet run.
        combinedHandler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onCloseMenu(
            MenuModel subMenu,
            boolean allMenusAreClosing
    ) {
        // Closing a submenu also closes the root of its parent menu, passing false, before the
        // presenter's callback hears of it.
        if (subMenu instanceof SubMenuModel) {
            SubMenuModel wrapped
                    = (SubMenuModel) subMenu;
            wrapped.parentMenu.getRootMenu().close(false);
        }
        MenuPresenterCallback callback
                = ((MenuPresenterBase) target).callback;
        // The presenter's callback may be null, in which case nothing beyond the root close
        // happens.
        if (callback != null) {
            callback.onCloseMenu(subMenu, allMenusAreClosing);
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuModel subMenu) {
        // A request for the presenter's own menu is declined without asking the callback.
        if (subMenu == ((MenuPresenterBase) target).menu) {
            return false;
        }
        MenuItemModel item
                = ((SubMenuModel) subMenu).menuItem;
        MenuPresenterCallback callback
                = ((MenuPresenterBase) target).callback;
        // Otherwise the callback decides; with no callback the submenu is not opened.
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu);
        }
        return false;
    }

    @Override
    public void onMenuModeChange(MenuModel menu) {
        // Forwards the mode change to the listener held in the action menu view's v field, if one
        // is set.
        MenuModelCallback callback
                = ((ActionMenuView) target).v;
        if (callback != null) {
            callback.onMenuModeChange(menu);
        }
    }

    @Override
    public boolean onMenuItemSelected(
            MenuModel menu, MenuItem item
    ) {
        // The action menu view's A field holds the click callback, which must be a
        // ToolbarClickAdapter since it is cast to that type below.
        MenuItemClickCallback invoker
                = ((ActionMenuView) target).A;

        if (invoker != null) {
            Toolbar toolbar
                    = ((ToolbarClickAdapter) invoker).toolbar;

            boolean itemInvoked;
            if (toolbar.G.a()) {
                itemInvoked = true;
            } else {
                ToolbarItemClickListener callback
                        = toolbar.I;
                // With no listener, or one returning false, selection falls through to false.
                itemInvoked = callback != null
                        && callback.onMenuItemClick(item);
            }

            if (itemInvoked) {
                return true;
            }
        }
        return false;
    }

    public void zoomAt(float zoom, float x, float y) {
        ImageZoomer imageView
                = (ImageZoomer) target;
        // Zooming in is allowed only below maxScale, zooming out always: at scale 3 with maxScale
        // 3 a factor of 1.1 is ignored while 0.9 is applied.
        if (imageView.getScale() < imageView.maxScale || zoom < 1f) {
            // Scaling around (x, y) keeps that point fixed, and applyMatrix then pushes the
            // updated matrix to the view.
            imageView.matrix.postScale(zoom, zoom, x, y);
            imageView.applyMatrix();
        }
    }

    public NodeInfo getTabAt(int i) {
        return null;
    }

    public NodeInfo getTab(int i) {
        return null;
    }

    public void addHeaderChecked(
            String name, String value
    ) {
        // The getClass calls reject a null name or value with NullPointerException, and the
        // RangeUtils checks, the value check also given the name, run before the pair is stored.
        name.getClass();
        value.getClass();
        RangeUtils.checkName(name);
        RangeUtils.checkValue(value, name);

        addHeader(name, value);
    }

    public void addHeader(
            String name, String value
    ) {
        name.getClass();
        value.getClass();

        // Target is the type-18 list; name and value are appended back to back, keeping names at
        // even indexes and values at odd ones, and only the value is trimmed.
        ArrayList<String> bb
                = (ArrayList<String>) target;
        bb.add(name);
        bb.add(StringUtils.trim(value).toString());
    }

    public void addHeaderValidated(
            String name, String value
    ) {
        name.getClass();
        value.getClass();

        // An empty name is reported through Checks.reportFailure and nothing is added.
        if (name.length() > 0) {
            char charAt;
            for (int i = 0, end = name.length(); i < end; i += 1) {
                charAt = name.charAt(i);
                // Allowed name characters run from '!' (0x21) to '~' (0x7E); for "X Y" the report
                // reads "Unexpected char 0x20 at 1 in header name: X Y" and the header is not
                // added.
                if (charAt < '!' || charAt >= 127) {
                    Checks.reportInvalid(TextFormat.format(
                            "Unexpected char %#04x at %d in header name: %s",
                            (int) charAt, i, name
                    ));
                    return;
                }
            }
            addHeader(name, value);
            return;
        }

        Checks.reportFailure("name is empty");
    }

    public HeaderBlock toHeaders() {
        ArrayList<String> names
                = (ArrayList<String>) target;

        // The flat list is copied in the same alternating order, so the HeaderBlock receives names
        // at even indexes and values at odd ones.
        HeaderBlock result
                = new HeaderBlock(names.toArray(new String[0]));
        return result;
    }

    @Override
    public void setLinkUri(Uri uri) {
        // These three setters only work on a type-9 holder, editing its builder through
        // ContentInfoApi.
        ContentInfoApi.setLinkUri(
                (ContentInfo.Builder) target,
                uri
        );
    }

    @Override
    public void setExtras(Bundle extras) {
        ContentInfoApi.setExtras(
                (ContentInfo.Builder) target,
                extras
        );
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoApi.setFlags(
                (ContentInfo.Builder) target,
                flags
        );
    }

    @Override
    public CompatContent build() {
        // The built ContentInfo is wrapped in a new type-10 holder inside CompatContent, so the
        // result's getters read from that ContentInfo.
        ContentInfo contentInfo
                = ((ContentInfo.Builder) target).build();

        MultiTypeHolder mHolder = new MultiTypeHolder(contentInfo);
        return new CompatContent(mHolder);
    }

    public void removeHeader(String name) {
        ArrayList<String> bb
                = (ArrayList<String>) target;
        // Only even indexes, the names, are compared, ignoring case; two removals at i drop the
        // name and then its value, which has shifted into i, and stepping back by 2 re-checks
        // index i, so [a, 1, A, 2, b, 3] with "a" leaves [b, 3].
        for (int i = 0; i < bb.size(); i += 2) {
            if (name.equalsIgnoreCase(bb.get(i))) {
                bb.remove(i);
                bb.remove(i);
                i -= 2;
            }
        }
    }

    @Override
    public String toString() {
        // Only type 10 has a custom form, "ContentInfoCompat{" plus the ContentInfo's own text
        // plus "}"; every other type uses Object.toString.
        switch (type) {
            case 10: {
                ContentInfo content
                        = (ContentInfo) target;
                return "ContentInfoCompat" + "{" + content + "}";
            }
        }
        return super.toString();
    }

    @Override
    public Object convert(Object input)
            throws IOException {
        // Input must be a ResponsePayload and target a ValueConverter; wrapping the result in
        // Optional turns a null result into an empty Optional.
        ResponsePayload request
                = (ResponsePayload) input;
        Object o = ((ValueConverter) target).convert(request);
        Object optionalValue = Optional.ofNullable(o);
        return optionalValue;
    }

    @Override
    public void load(ObjectsUtils initCallback) {
        String name = "EmojiCompatInitializer";
        NamedThreadFactory threadFactory = new NamedThreadFactory(name);

        LinkedBlockingDeque<Runnable> workQueue = new LinkedBlockingDeque<>();
        TimeUnit unit = TimeUnit.SECONDS;
        int corePoolSize = 0;
        int maximumPoolSize = 1;
        long keepAliveTime = 15L;
        // Core size 0, maximum 1 and an unbounded queue mean tasks run one at a time on at most
        // one thread, started when the first task is queued.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, threadFactory
        );

        // The idle thread ends after 15 seconds without work, so the executor keeps no thread
        // between uses.
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        // The runnable gets this holder, the init callback and the executor itself, and is the
        // first task queued on it.
        Runnable runnable = new PostRowListener(
                this, initCallback, threadPoolExecutor, 2
        );
        threadPoolExecutor.execute(runnable);
    }

    public MultiTypeHolder(EditText input) {
        this.type = 14;
        EditTextHelper mInputConnection = new EditTextHelper(input);
        this.target = mInputConnection;
    }

    public MultiTypeHolder(TextView view) {
        this.type = 15;
        TextViewHelper helper = new TextViewHelper(view);
        this.target = helper;
    }

    public MultiTypeHolder(Context context, GestureListener listener) {
        this.type = 17;
        // A null handler makes GestureDetector use the current thread's Looper, so this
        // constructor must run on a thread that has one.
        this.target = new GestureDetector(context, listener, null);
    }

    @Override
    public ContentInfo getContentInfo() {
        // These ContentInfo accessors serve a type-10 holder and read straight from the stored
        // ContentInfo.
        return (ContentInfo) target;
    }

    @Override
    public int getSource() {
        ContentInfo peer = (ContentInfo) target;
        int source = peer.getSource();
        return source;
    }

    @Override
    public ClipData getClip() {
        ContentInfo peer = (ContentInfo) target;
        ClipData clip = peer.getClip();
        return clip;
    }

    @Override
    public int getFlags() {
        ContentInfo peer = (ContentInfo) target;
        int flags = peer.getFlags();
        return flags;
    }

    @Override
    public WindowInsetsData onApplyWindowInsets(View controller, WindowInsetsData appliedInsets) {
        // Type 7 hands the insets to the CollapsingToolbarLayout and returns its result.
        switch (type) {
            case 7: {
                CollapsingToolbarLayout appBarLayout
                        = (CollapsingToolbarLayout) target;
                return appBarLayout.onWindowInsetChanged(appliedInsets);
            }
            case 4: {
                AppBarLayout toolbar
                        = (AppBarLayout) target;
                // An app bar that does not fit system windows stores null instead of the insets.
                WindowInsetsData front = toolbar.getFitsSystemWindows()
                        ? appliedInsets : null;
                // Work happens only when the stored value changes: it is kept in g, drawing is
                // enabled only when v is set and the top inset is positive, and layout is
                // requested.
                if (!Objects.equals(toolbar.g, front)) {
                    toolbar.g = front;
                    boolean insetConsumed
                            = toolbar.v != null
                            && toolbar.getTopInset() > 0;
                    toolbar.setWillNotDraw(!insetConsumed);
                    toolbar.requestLayout();
                }
                break;
            }
            default: {
                InsetsImpl insetsCompat
                        = appliedInsets.impl;
                CoordinatorLayout coordinatorLayout
                        = (CoordinatorLayout) target;
                // The default branch targets a CoordinatorLayout; insets equal to the stored ones
                // skip all work.
                if (!Objects.equals(
                        coordinatorLayout.n, appliedInsets)
                ) {
                    coordinatorLayout.n = appliedInsets;
                    // o records whether there is a top system-window inset; the layout skips
                    // drawing only when o is false and it has no background.
                    coordinatorLayout.o = appliedInsets.getSystemWindowInsetTop() > 0;
                    coordinatorLayout.setWillNotDraw(
                            !coordinatorLayout.o
                                    && coordinatorLayout.getBackground() == null
                    );
                    // Insets that are already consumed are not offered to children.
                    if (!insetsCompat.isConsumed()) {
                        int i, end = coordinatorLayout.getChildCount();
                        // Children that fit system windows and have a behavior get the insets in
                        // child order, each seeing what the previous one returned, and the loop
                        // stops at the first consumed result.
                        for (i = 0; i < end; i += 1) {
                            View child = coordinatorLayout.getChildAt(i);
                            if (child.getFitsSystemWindows()) {
                                CoordinatorParams gLayoutParams = (CoordinatorParams)
                                        child.getLayoutParams();
                                if (gLayoutParams.behavior != null) {
                                    appliedInsets = gLayoutParams.behavior.onApplyWindowInsets(
                                            coordinatorLayout, child, appliedInsets);
                                    insetsCompat = appliedInsets.impl;
                                    if (insetsCompat.isConsumed()) break;
                                }
                            }
                        }
                    }
                    coordinatorLayout.requestLayout();
                }
                break;
            }
        }
        // Type 4 returns the insets unchanged; the default returns what the behaviors left.
        return appliedInsets;
    }

    public boolean performAction(
            int virtualId, int action, Bundle arguments
    ) {
        return false;
    }
}
