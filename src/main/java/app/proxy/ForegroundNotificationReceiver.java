package app.proxy;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * An abstract broadcast receiver which starts the Virtuoso service, in the foreground when a
 * notification is supplied, and forwards notification update requests to the running service.
 *
 * Subclasses provide the notification, the notification provider type and the handling of
 * all other received intents.
 */
abstract public class ForegroundNotificationReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the main looper the first time a start failure must be reported, then
     * reused for later failures.
     */
    public Handler handler = null;

    /**
     *
     * This static method instantiates the notification provider.  It expects an Android context
     * and the name of the class of the notification provider as a string.
     *  @param context The Android context used to load the class
     *
     * @param notificationProviderName The notification provider class name.
     * @return the provider, or null if no name was given or it could not be instantiated
     */
    public static IForegroundNotificationProvider instantiateNotificationProvider(Context context, String notificationProviderName) {
        IForegroundNotificationProvider notificationProvider = null;

        if (notificationProviderName != null){
            try {
               // Any failure here yields null instead of an exception. That covers a missing
               // class, asSubclass rejecting a class that does not implement
               // IForegroundNotificationProvider, and newInstance failing without an accessible
               // no-argument constructor.
               final Class<?> clz = CommonUtil.loadClass(context, notificationProviderName);
               notificationProvider = clz.asSubclass(IForegroundNotificationProvider.class).newInstance();
            }catch (Exception e ){
                CnCLogger.Log.warn("Failed to instantiate foreground notification provider, exception caught and handled", e);
                notificationProvider = null;
            }
        }
        //don't fail if no provider, means none specified
        return notificationProvider;
    }

    public  static  String getNotificationProviderClassName(Intent intent){
        // Returns null when the extra is absent. The key must match the one written by
        // putNotificationProviderClass.
        return intent.getStringExtra("com.briridor.virtuoso.ForegroundNotificationClass");
    }

    public static Notification getForegroundNotification(Intent virtuosoEnqueueIntent){
        // A null intent yields null rather than a NullPointerException.
        if (virtuosoEnqueueIntent == null)
            return null;
        else
            return virtuosoEnqueueIntent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotice");
    }

    /**
     * @param notification The notification you wish to provide to the service starter helper
     * @param intent The intent that needs the notification attached.
     */
    public void putForegroundNotice(Notification notification, Intent intent){
        // Same key that getForegroundNotification reads. A null notification is stored as a null
        // extra.
        intent.putExtra("com.briridor.virtuoso.ForegroundNotice",notification);
    }

    /**
     * Called for every received intent other than a notification update request.
     *
     * @param context The context for the receiver
     * @param intent  the broadcast intent passed to the receiver
     */
    abstract public void handleIntent(Context context, Intent intent);

    /**
     * Called after {@link #handleIntent(Context, Intent)} has processed the intent.
     *
     * @param context        The context for the receiver
     * @param intentListener the broadcast intent passed to the receiver
     */
    abstract public void handleIntentCompleted(Context context, Intent intentListener);

    /**
     *
     * This method checks whether the default notification handling is in use, which is the case
     * when no notification provider type is given.
     *
     * @return true if no notification provider type is given.
     *
     * @param context The context passed to the receiver.
     *
     * @param virtuosoEnqueueIntent The rawIntent passed to the receiver.
     *
     */
     public boolean isDefaultNotificationService(Context context, Intent virtuosoEnqueueIntent){
        // Both arguments are unused. The answer depends only on the subclass's
        // getNotificationProviderType.
        Class cls =  getNotificationProviderType();
        return  cls == null;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        CnCLogger.Log.init(context.getApplicationContext());

        final String action = intent.getAction();
        // Broadcasts without an action are dropped before either handleIntent or
        // handleIntentCompleted runs.
        if (action == null)
            return;
        // Update requests never reach handleIntent or handleIntentCompleted.
        if (action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
            //notification update request, carrying the intent that describes the reason for the update
            final Intent receivedServiceIntent = intent.getParcelableExtra("com.briridor.virtuoso.ForegroundNotificationReason");

            //only update this notification if the default provider is in play.
            if (isDefaultNotificationService(context,intent)){
                // updateServiceNotification calls a method on this intent, so an update request
                // must carry the reason extra.
                updateServiceNotification(context,receivedServiceIntent);
            }
        } else {
            // handleIntent always runs before handleIntentCompleted, with the same context and
            // intent.
            handleIntent(context, intent);
            handleIntentCompleted(context, intent);
        }
    }

    /**
     *
     * This method builds a new notification and passes it to the running service, to support
     * dynamic update of the notification.
     *
     * @param context The context passed to the receiver
     * @param updateSpecificIntent the intent which may have parameters to express the reason for the
     *                             notification update.
     */
    public final void updateServiceNotification(final Context context,final Intent updateSpecificIntent){
        if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO )){
            CnCLogger.Log.info("updating service notification");
        }
        // Lets extras holding classes from this library be unparcelled when createNotification
        // reads them.
        updateSpecificIntent.setExtrasClassLoader(VirtuosoServiceStarter.class.getClassLoader());
        Notification kickServiceNotificationUpdate = createNotification(context,updateSpecificIntent);
        //calling service to allow it to apply the new notification content
        Intent serverUpdateNotificationIntent = new Intent(context, VirtuosoService.ServiceMessageReceiver.class);
        serverUpdateNotificationIntent.setAction("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE");

        // Nothing is broadcast below Lollipop or when createNotification returns null.
        if (kickServiceNotificationUpdate != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            putForegroundNotice(kickServiceNotificationUpdate, serverUpdateNotificationIntent);
            context.sendBroadcast(serverUpdateNotificationIntent);
        }
    }

    /**
     * Helper function for starting the Virtuoso service. When on receiving the intent, this call can be used
     * to start the Virtuoso service.
     *
     * @param context the context passed to the receiver
     * @param virtuosoInitializationIntent the intent used to start the service.
     * @param contentNotification A notification to use when launching the service in the foreground.
     */
    public void startVirtuosoService(Context context, Intent virtuosoInitializationIntent, final Notification contentNotification) {
        try {
            // Pins the intent to VirtuosoService in this app's own package, replacing any
            // component the caller set.
            ComponentName startServiceName = new ComponentName(context.getPackageName(), VirtuosoService.class.getName());
            virtuosoInitializationIntent.setComponent(startServiceName);

            //save the notification for the service start-up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The notice is attached even when it is null, so the extra is always present from
                // Lollipop on.
                putForegroundNotice(contentNotification, virtuosoInitializationIntent);
            }

            // From Oreo on, the service is started only in the foreground and only with a
            // notification. A null notification on Oreo or later starts nothing.
            if (contentNotification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO )) {
                    CnCLogger.Log.info("Start foreground service");
                }
                // Android expects a service started this way to call startForeground soon after it
                // starts.
                context.startForegroundService(virtuosoInitializationIntent);

            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO )) {
                    CnCLogger.Log.info("Start legacy service");
                }
                context.startService(virtuosoInitializationIntent);
            }
            if (CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.INFO )) {
                CnCLogger.Log.info("ComponentName:PackageName= %s , ComponentName:toString= %s ", startServiceName.getPackageName(), startServiceName.toString());
            }
        } catch (SecurityException ex) {
            // Only SecurityException is caught here. Any other exception from the start calls
            // reaches the caller.
            CnCLogger.Log.error("Download service could not be started due to security exception. Downloads will not progress", ex);
            // The reason may be null when the exception carries no message.
            final String reason = ex.getLocalizedMessage();
            //notify the client that the service failed to start.
            try {
                //try to get a message to the client, doesn't really matter if it works or not.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                final Context TheShadyContext = context;
                // The report is posted 1000 ms later on the main looper. Any failure while
                // scheduling it is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final String clientPackage = CommonUtil.getClientPackage(TheShadyContext);
                        final Bundle b = new Bundle();
                        b.putString("failure_reason", reason);
                        // The action is prefixed with the client package name, so only receivers
                        // listening for that exact action get the report.
                        CommonUtil.BroadcastUtil.sendBroadcastWithExtras(clientPackage + ".virtuoso.intent.action.SEVICE_STARTUP_FAILED", b, VirtuosoContentBox.ClientMessageReceiver.class);
                    }
                }, 1000);

            } catch (Exception reallyIgnoreMe) {

            }
        }
    }

    /**
     *
     * @return When called this method must return the notification provider
     *  class type, or null when the default notification handling is used.
     */
    public abstract Class getNotificationProviderType();

    /**
     * Stores the canonical name of the notification provider class in the intent, if the class
     * implements the notification provider contract.
     *
     * @param virtuosoInitializationIntent The initialization intent.
     *
     * @param notificationProviderClass A class that implements the notification provider contract.
     */
    public void putNotificationProviderClass(Intent virtuosoInitializationIntent, Class notificationProviderClass) {
        // The class must be non-null, since isAssignableFrom throws on null. Classes that do not
        // implement the provider interface are logged and not stored.
        if (IForegroundNotificationProvider.class.isAssignableFrom(notificationProviderClass)) {
            String notificationProviderName = notificationProviderClass.getCanonicalName();
            // Anonymous and local classes have no canonical name, so they cannot be named in the
            // intent.
            if (notificationProviderName != null) {
                virtuosoInitializationIntent.putExtra("com.briridor.virtuoso.ForegroundNotificationClass",notificationProviderName);
            } else {
                CnCLogger.Log.warn("Class provided as notification provider does not provide a java canonical name");
            }
        } else {
            CnCLogger.Log.warn("Class provided as notification provider does not implement IForegroundNotificationProvider");
        }
    }

    /**
     *
     * This method allows the implementation of the receiver to create the notification for the service.
     * It is called when a notification update is requested.
     *
     * @param receiverContext The context passed to the receiver.
     * @param virtuosoEnqueueIntent The intent describing the reason for the update
     * @return A new notification for the service, or null.
     */
    public abstract Notification createNotification (Context receiverContext, Intent virtuosoEnqueueIntent);
}
