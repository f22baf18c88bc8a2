/*
 * Android side of the application, linking the Bream VM to platform services. In handleNativeCall,
 * arguments left on the VM are popped for a native id, and download, speed dial, sync, config,
 * image and document helpers are called, with results pushed back. Ids it does not know go to the
 * base class. The other overrides trim memory, start services in onInit, prepare a Looper for the
 * run loop, and route painting, zoom and active-document changes to native methods.
 */
package com.opera.mini.android;

import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.AppUtils;
import com.opera.mini.Application;
import com.opera.mini.ConnectivityTracker;
import com.opera.mini.BrowserApi;
import com.opera.mini.Document;
import com.opera.mini.DownloadTask;
import com.opera.mini.Graphics;
import com.opera.mini.LogicalDocument;
import com.opera.mini.ServerConfig;
import com.opera.mini.android.contentprovider.ContentStore;
import com.opera.mini.android.contentprovider.DatabaseHelper;
import com.opera.mini.android.contentprovider.TableType;

import unnamed.AppContext;
import unnamed.ConfigStore;
import unnamed.ContentSource;
import unnamed.ContentType;
import unnamed.DeviceInfo;
import unnamed.DownloadHelper;
import unnamed.DownloadManager2;
import unnamed.ExternalMarketingManager;
import unnamed.ImageTools;
import unnamed.ModuleManager;
import unnamed.PopModuleManager;
import unnamed.PushedContentManager;
import unnamed.SpeedDialManager;
import unnamed.SplashManager;
import unnamed.StartPageParser;
import unnamed.SyncManager;

public class AndroidApplication extends Application {
	public AndroidApplication(BrowserApi platform) {
		super(platform);
		mode = 2;
		startUp();
		AppInfoProvider.initialize();
	}

	@Override
	public void trimMemory(boolean ultra) {
		if (ultra) {
			releaseCaches();
		}
		// The active document is always resumed. Every other one is suspended on an ultra trim and
		// resumed otherwise, so a mild trim also wakes documents suspended earlier.
		LogicalDocument current;
		for (int i = 0, len = documents.size(); i < len; ++i) {
			if ((current = (LogicalDocument) documents.elementAt(i)) != activeDocument) {
				current.getDocument().setSuspended(ultra);
			} else {
				current.getDocument().setSuspended(false);
			}
		}
		// A full trim passes 99 and a mild one passes 0; Java collection then runs twice around
		// finalization before compact.
		breamVm.collectGarbage(ultra ? 99 : 0);
		System.gc();
		System.runFinalization();
		System.gc();
		compact();
	}

	/** True on a screen of Android's large size class or above. */
	final boolean isLargeScreen() {
		return (MainActivity.instance.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	protected final boolean isDialogOpen() {
		return ((AndroidPlatform) platform).hasDialog();
	}

	@Override
	public final boolean isEnabled() {
		return MainActivity.instance.isEnabled();
	}

	@Override
	@SuppressWarnings("UnusedDeclaration")
	public void handleNativeCall(int nativeId) {
		// exceptionCaught is what gets rethrown at the end; dispatchError only holds what the
		// first switch threw.
		Throwable exceptionCaught = null;
		Throwable dispatchError = null;
		try {
			// Any id not matched here, including every id handled by the second switch, goes
			// through super.handleNativeCall first.
			switch (nativeId) {
			case -655:
				platform.navigate(AppContext.getContext().getString(
						com.oupeng.mini.classic.R.string.noti_resume_failed_downloads));
				break;
			case -654: {
				// Pushes 1 only when AppInfoProvider is ready and the install check also passes,
				// otherwise 0.
				int ready = 0;
				if (AppInfoProvider.isReady(AppContext.getContext())) {
					if (OupengUtils.isInstalled(AppContext.getContext())) {
						ready = 1;
					}
				}

				breamVm.ipush(ready);
				break;
			}
			case -653:
				DownloadTask.resumeNetworkSwitched();
				DownloadManager2.getInstance().resumeAfterReconnect();
				break;
			case -651:
				DownloadHelper.start();
				break;
			case -637: {
				String key = breamVm.loadString(breamVm.apop());
				String value = ConfigStore.get().getString(key);
				// A missing config value is pushed as reference 0 rather than as a wrapped string.
				breamVm.apush(value == null ? 0 : breamVm.wrapString(value));
				break;
			}
			case -636: {
				String key = breamVm.loadString(breamVm.apop());
				breamVm.ipush(ConfigStore.get().getBoolean(key) ? 1 : 0);
				break;
			}
			case -634: {
				// Arguments come off last-first (path, height, width, then the byte array), so the
				// caller pushes them in the opposite order.
				String path = breamVm.loadString(breamVm.apop());
				int height = breamVm.ipop();
				int width = breamVm.ipop();
				int arrayRef = breamVm.apop();
				int size = breamVm.getNativeByteArraySize(arrayRef);
				breamVm.loadByteArray(arrayRef, 0, size, true);
				byte[] bytes = new byte[size];
				// The first size bytes of breamVm.bytecode are copied right after loadByteArray
				// was called for that array and size.
				System.arraycopy(breamVm.bytecode, 0, bytes, 0, size);
				ImageTools.write(bytes, width, height, path);
				break;
			}
			case -633: {
				int height = breamVm.ipop();
				int width = breamVm.ipop();
				int y = breamVm.ipop();
				int x = breamVm.ipop();
				// The value popped after height, width, y and x becomes the first argument to
				// ImageTools.load, and a null result is pushed as 0.
				byte[] bytes = ImageTools.load(breamVm.ipop(), x, y, width, height);
				breamVm.apush(bytes == null ? 0 : breamVm.wrapBytes(bytes));
				break;
			}
			case -632: {
				String url = breamVm.loadString(breamVm.apop());
				SpeedDialManager.getInstance().fetchThumbnail(url);
				break;
			}
			case -631:
				viewWidth = breamVm.ipop();
				viewHeight = breamVm.ipop();
				// Inside this call, at this size: the preinstalled favourites, once per asset version.
				SpeedDialManager.getInstance().deployPredefinedSpeedDials();
				break;
			case -630:
				SpeedDialManager.getInstance().clearConfigLastTime();
				break;
			case -629: {
				int index = breamVm.ipop();
				SpeedDialManager.getInstance().ignoreId(index);
				break;
			}
			case -628: {
				int arrayRef = breamVm.apop();
				// The ids are read from breamVm.intArray after mapIntArray runs over the array's
				// full length.
				breamVm.mapIntArray(arrayRef, 0, breamVm.getNativeIntArraySize(arrayRef), true);
				int[] items = breamVm.intArray;
				SpeedDialManager.getInstance().ignoreIds(items);
				break;
			}
			case -627: {
				boolean started = SyncManager.get().start();
				breamVm.ipush(started ? 1 : 0);
				break;
			}
			case -626:
				PushedContentManager.getInstance().fetchDue();
				break;
			case -623:
				DownloadStatistics.getInstance(MainActivity.instance).reset();
				break;
			case -622: {
				String stats = DownloadStatistics.getInstance(MainActivity.instance).takeStatsJson();
				breamVm.apush(breamVm.wrapString(stats));
				break;
			}
			case -621:
				breamVm.apush(breamVm.wrapString(OupengUtils.getVersion()));
				break;
			case -620: {
				int width = DeviceInfo.getScreenWidth(AppContext.getContext());
				int height = DeviceInfo.getScreenHeight(AppContext.getContext());
				breamVm.apush(breamVm.wrapString(String.format(
						"%s*%s", new Object[] { width, height })));
				break;
			}
			case -619:
				breamVm.apush(breamVm.wrapString(OupengUtils.getChannel()));
				break;
			case -618:
				breamVm.apush(breamVm.wrapString(OupengUtils.getBuild()));
				break;
			case -617: {
				String installer = OupengUtils.getInstaller(AppContext.getContext());
				// A null or empty installer name is reported as "NONE".
				breamVm.apush(breamVm.wrapString(TextUtils.isEmpty(installer) ? "NONE" : installer));
				break;
			}
			case -616: {
				String appId = AppInfoProvider.getAppId();
				breamVm.apush(breamVm.wrapString(appId));
				break;
			}
			case -615: {
				String appVersion = AppInfoProvider.getAppVersion();
				breamVm.apush(breamVm.wrapString(appVersion));
				break;
			}
			case -597:
				if (Application.isLowMemory()) {
					// Low memory frees caches first, and the base class still handles this id.
					releaseCaches();
				}
				super.handleNativeCall(nativeId);
				break;
			case -545: {
				Document document = ((LogicalDocument) breamVm
						.loadObject(breamVm.apop())).getDocument();
				// The popped reference is parked in the arg-count slot. Its fields 0 to 3 receive
				// the bounds the document fills for the next popped flags, and the slot is reset
				// to 0 afterwards.
				breamVm.setArgCount(breamVm.apop());
				int flags = breamVm.apop();
				int[] bounds = { 0, 0, 0, 0 };
				document.fillBounds(bounds, flags);
				breamVm.iputField(breamVm.getArgCount(), 0, bounds[0]);
				breamVm.iputField(breamVm.getArgCount(), 1, bounds[1]);
				breamVm.iputField(breamVm.getArgCount(), 2, bounds[2]);
				breamVm.iputField(breamVm.getArgCount(), 3, bounds[3]);
				breamVm.setArgCount(0);
				break;
			}
			case -138: {
				String key = breamVm.loadString(breamVm.apop());
				String value = OupengUtils.readValue(AppContext.getContext(), key);
				// A null or empty value is pushed as the text "null", never as reference 0.
				breamVm.apush(breamVm.wrapString(TextUtils.isEmpty(value) ? "null" : value));
				break;
			}
			case -133:
				platform.showPanel();
				break;
			case -132:
				platform.hidePanel();
				break;
			default:
				super.handleNativeCall(nativeId);
				break;
			}
		} catch (Throwable th) {
			// Held for now; the second switch decides whether it surfaces.
			dispatchError = th;
		}
		// errors from the first dispatch are only rethrown for ids not handled here
		switch (nativeId) {
		case -640: {
			int keyboardMode = breamVm.ipop();
			MainActivity.instance.setKeyboardMode(keyboardMode);
			break;
		}
		case -639:
			// -639 and -638 consume their string argument and always answer 0.
			breamVm.loadString(breamVm.apop());
			breamVm.ipush(0);
			break;
		case -638:
			breamVm.loadString(breamVm.apop());
			breamVm.ipush(0);
			break;
		case -635: {
			boolean enabled = breamVm.ipop() != 0;
			PopModuleManager.getInstance();
			// The setting is written only when it differs from the stored value.
			if (enabled != PopModuleManager.loadEnabled()) {
				PopModuleManager.getInstance().setEnabled(enabled);
			}
			break;
		}
		case -625: {
			boolean enabled = breamVm.ipop() != 0;
			// Same change-only write, with true as the default when nothing is stored.
			if (enabled != Preferences.loadBoolean(
					MainActivity.instance, "systemNotificationEnabled", true)) {
				Preferences.saveBoolean(
						MainActivity.instance, "systemNotificationEnabled",
						enabled);
			}
			break;
		}
		case -608:
			// Runs once: after hasValidUid is saved as true, later calls skip the uid save and the
			// registration.
			if (!Preferences.loadBoolean(
					MainActivity.instance, "hasValidUid", false)) {
				Preferences.saveBoolean(
						MainActivity.instance, "hasValidUid", true);
				Preferences.saveString(
						MainActivity.instance, "uid",
						AppUtils.nonNull(""));
				OupengUtils.register(AppContext.getContext()
						.getPackageName(), AppUtils.nonNull(""));
			}
			break;
		case -601:
			AppInfoProvider.reportError();
			// -601 is the one id handled here that still rethrows a first-pass error, after the
			// error is reported.
			exceptionCaught = dispatchError;
			break;
		case -600: {
			String lastError = AppInfoProvider.getLastError();
			breamVm.apush(breamVm.wrapString(lastError == null ? "" : lastError));
			break;
		}
		case -595:
		// These ids do nothing here, which also keeps any first-pass error from being rethrown.
		case -454:
		case -66:
			break;
		case -594:
			MainActivity.instance.showLoadingDialog();
			break;
		case -544:
			AndroidGraphics.setRenderViewportOnly(breamVm.ipop() != 0);
			break;
		case -543: {
			int height = breamVm.ipop();
			int width = breamVm.ipop();
			int y = breamVm.ipop();
			int x = breamVm.ipop();
			int scale = breamVm.ipop();
			int targetRef = breamVm.apop();
			int documentRef = breamVm.apop();
			// Arguments pop as height, width, y, x, scale, target, document, and a document
			// reference of 0 renders with a null document.
			AndroidGraphics.forceRender(documentRef != 0 ? (LogicalDocument) breamVm
					.loadObject(documentRef) : null, scale, x, y, width, height,
					breamVm, targetRef);
			break;
		}
		case -542: {
			int minZoom = breamVm.ipop();
			int maxZoom = breamVm.ipop();
			int currentZoom = breamVm.ipop();
			// Popped as min, max, current, but passed to native code as current, max, min.
			nativeSetZoomRange((LogicalDocument) breamVm.loadObject(breamVm.apop()),
					currentZoom, maxZoom, minZoom);
			break;
		}
		case -159:
			// These returns skip the final check, so a first-pass error for -159, -158 or -141 is
			// dropped.
			breamVm.ipush(AppInfoProvider.getStatus(breamVm.ipop()));
			return;
		case -158:
			// Java evaluates arguments left to right, so the first value popped becomes the first
			// setStatus argument.
			AppInfoProvider.setStatus(breamVm.ipop(), breamVm.ipop(), breamVm.ipop());
			return;
		case -148:
			ContentStore.getInstance().apply(AppContext.getContext(),
					TableType.BOOKMARKS,
					breamVm.loadString(breamVm.apop()));
			break;
		case -147:
			ContentStore.getInstance().apply(AppContext.getContext(),
					TableType.SPEEDDIALS,
					breamVm.loadString(breamVm.apop()));
			break;
		case -146:
			breamVm.ipush(DatabaseHelper.databaseExists(MainActivity.instance) ? 1 : 0);
			break;
		case -145: {
			char[] chars = breamVm.loadString(breamVm.apop()).toCharArray();
			boolean hasCjk = false;
			// Stops at the first character in any listed block, so "abc" yields 0 and "a中b" yields
			// 1 at index 1.
			for (int index = 0; index < chars.length; index++) {
				Character.UnicodeBlock block = Character.UnicodeBlock.of(chars[index]);
				if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
						|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
						|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
						|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
						|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
						|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
						|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
					hasCjk = true;
					break;
				}
			}
			breamVm.ipush(hasCjk ? 1 : 0);
			break;
		}
		case -144:
			platform.stop();
			break;
		case -143:
			// Milliseconds since boot, deep sleep included, wrapped as a long.
			breamVm.apush(breamVm.wrapLong(SystemClock.elapsedRealtime()));
			break;
		case -142:
			breamVm.apush(breamVm.wrapString(OupengUtils.getLocale()));
			break;
		case -141:
			// Only exactly 1 enables it; any other value disables it.
			AppInfoProvider.enabled = breamVm.ipop() == 1;
			return;
		case -140:
			breamVm.ipush(platform.getDisplayWidth());
			break;
		case -139:
			breamVm.ipush(platform.getDisplayHeight());
			break;
		case -137:
			breamVm.ipush(OupengUtils.isEnabled() ? 1 : 0);
			break;
		case -134:
			AppUtils.disableCache = breamVm.ipop() != 0;
			break;
		default:
			exceptionCaught = dispatchError;
			break;
		}
		if (exceptionCaught != null) {
			throw rethrow(exceptionCaught);
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	private static boolean isDrawIncomplete(Graphics g, Object doc, int x,
			int y, int width, int height) {
		// True when the document's render reports that it did not finish.
		return !((LogicalDocument) doc).getDocument().render(g, x, y, width,
				height);
	}

	@SuppressWarnings("UnusedDeclaration")
	private static Document getActiveDocument() {
		// Reads activeDocument from the shared Application.instance, which must be this subclass.
		return ((AndroidApplication) Application.instance).activeDocument
				.getDocument();
	}

	@Override
	protected final void markActiveDocument(LogicalDocument ld) {
        // Native code is notified before the document's active flag is set.
        nativeOnMarkActiveDocument(ld);
        ld.setActive(true);
	}

    final void refreshActiveDocument() {
        // Sends the current active document through markActiveDocument again, so native code is
        // notified again; does nothing while no document is active.
        if (activeDocument != null) {
            ((AndroidApplication) AndroidApplication.instance).markActiveDocument(activeDocument);
        }
    }

	@Override
	public final void onInit() {
		// Base initialization runs before startupStage becomes 1 and the Android services start.
		super.onInit();

        AppUtils.startupStage = 1;

		SyncManager.get().init(MainActivity.instance);
        SyncManager.get().start();

        PushedContentManager.init();
        SplashManager.getInstance().register();

        SpeedDialManager.getInstance().scheduleRePush();

        StartPageParser.getInstance().register();
        // The config store is loaded before Server-URL is read from it into ServerConfig.
        ConfigStore.get().load();
        ServerConfig.serverUrl = ConfigStore.get().getString("Server-URL");
    	ExternalMarketingManager.getInstance().init(MainActivity.instance);

        new ContentSource(ContentType.LEFT_SCREEN_TOP_SEARCH).register();
        new ContentSource(ContentType.LEFT_SCREEN_TOP_SITES).register();
        new ContentSource(ContentType.LEFT_SCREEN_NAV).register();

        // ModuleManager and PopModuleManager are both initialized before the pop manager is
        // registered as a module callback.
        ModuleManager.init(MainActivity.instance);

        PopModuleManager.init(MainActivity.instance);
        ModuleManager.registerCallback(PopModuleManager.getInstance());
	}

    @Override
    public void run() {
        // Gives the application thread a Looper before the base loop runs; Android allows only one
        // per thread, so run must not be entered twice on one thread.
        Looper.prepare();
        super.run();
    }

	@Override
	protected final void paint(int screen) {
		// Passes the graphics object's current clip rectangle to native painting for the given
		// screen.
		nativePaint(breamVm, graphics, screen, graphics.getClipX(),
				graphics.getClipY(), graphics.getClipWidth(), graphics
						.getClipHeight());
	}

	@Override
	protected final void onNetworkReady() {
        ConnectivityTracker.track();
        ModuleManager.getInstance().scheduleUpdateCheck();
	}

	@Override
	protected final void onViewportChanged() {
        // Cached font sizes are dropped whenever the viewport changes.
        platform.getFontSource().resetSizes();
	}

	@Override
	public void onStart() {
        super.onStart();
		// Static slot 44 gets 0 before the ExpiryGate cutoff and 1 from then on.
		breamVm.iputStatic(44, ExpiryGate.getInstance().isBeforeCutoff() ? 0 : 1);
    }

    private static native void nativeOnMarkActiveDocument(LogicalDocument document);

	private native void nativePaint(BreamVM vm, Graphics graphics, int screen,
			int clipX, int clipY, int clipWidth, int clipHeight);

	private static native void nativeSetZoomRange(LogicalDocument document,
			int currentZoom, int maxZoom, int minZoom);

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so checked exceptions pass through. The
		// RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees
		// the path end.
		throw (T) thrown;
	}
}
