/*
 * Binds to the VirtuosoService component and forwards status, throughput and pause/resume calls to
 * it through its IRemoteService binder. bind() asks Android to bind. The connection callback later
 * supplies mService, sets mBound and notifies the optional observer, and a disconnect clears both.
 * mBindingHeld records that bindService succeeded, so that unbind() releases the binding once.
 * Each remote call turns a RemoteException, or the NullPointerException raised when mService is
 * null, into a ServiceException.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ServiceException;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.media.engine.ipc.IRemoteService;

/**
 * Implements the interface to the {@link com.briridor.virtuososdk.service.VirtuosoService VirtuosoService}
 */
public class ServiceImpl implements IService {

    /**
     * The same connection object is passed to bindService and unbindService, since Android matches
     * the unbind to that instance.
     */
    private final ServiceConnection mServiceConnection;
    private final Context mContext;
    /**
     * True once bindService accepts the request or the service connects, and cleared on disconnect
     * or unbind. It can be true while mService is still null, before onServiceConnected runs.
     */
    private boolean mBound;
    /**
     * Unlike mBound, onServiceDisconnected does not clear this, so unbind() still releases the
     * binding after the service process goes away.
     */
    private boolean mBindingHeld;
    public IRemoteService mService = null;
    private IConnectionObserver mObserver;
    
    public ServiceImpl(Context context) {
        if(context == null){
            throw new IllegalArgumentException("Context is invalid");
        }
        // Keeps the application context, so the binding is not tied to the lifetime of the context
        // passed in.
        mContext = context.getApplicationContext();
        mServiceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName className, IBinder iservice) {

                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Service Connected: "+ className.getClassName());
                
                // Only a connection to VirtuosoService sets mService; other components are logged
                // and otherwise ignored.
                if(VirtuosoService.class.getName().equals(className.getClassName())){
                    mService = IRemoteService.Stub.asInterface(iservice);
                    // When asInterface yields null, mBound and the observer are left untouched.
                    if(mService == null){
                        CnCLogger.Log.error("service null");
                    }
                    else{
                        mBound = true;
                        if(mObserver != null)
                            mObserver.onConnected();
                    }
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Service Disconnected: "+ className.getClassName());
                
                // Android calls this when the connection is lost. The binding stays registered,
                // and a reconnection arrives again through onServiceConnected.
                mService = null;
                mBound = false;
                if(mObserver != null)
                    mObserver.onDisconnected();

            }

        };
    }

    @Override
    public synchronized boolean bind(){
        // Requests a binding when none is recorded or when no binder has arrived yet. A true
        // result means the request was accepted, not that mService is ready.
        if(!mBound || mService == null){
            Intent intent = new Intent(mContext, VirtuosoService.class);
            intent.setAction(Common.BIND_ACTION);
            mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE); 
            if(mBound)
                mBindingHeld = true;
        }
        return mBound;
    }
    
    @Override
    public synchronized void unbind(){
        // Skipping unbindService when nothing is held avoids the IllegalArgumentException that
        // Android throws for a connection that is not bound.
        if(mBindingHeld){
            mContext.unbindService(mServiceConnection);
            mBindingHeld = false;
            mService = null;
            mBound = false;
        }
    }
    
    @Override
    public void setConnectionObserver(IConnectionObserver observer){
        // This is not synchronized, and the callbacks read mObserver only when they fire, so an
        // observer set after connecting gets no replayed onConnected.
        mObserver = observer;
    }

    @Override
    public synchronized int getStatus() throws ServiceException{
        // reported while not bound
        int result = 1;
        try{
            // In the window where the binding is accepted but not yet connected, mService is null
            // here, and the NullPointerException branch turns that into a ServiceException.
            if(mBound){
                result = mService.state();
            }
        } catch(RemoteException e){
            CnCLogger.Log.error("rpc failure", e);
            throw new ServiceException(e.getMessage(), e);
        } catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
        return result;
    }

    /**
     * Unlike getStatus, this is not synchronized and does not check mBound; a null mService
     * surfaces as a ServiceException saying the service is not connected.
     */
    public double getOverallThroughput() throws ServiceException{
        try{
            return mService.getOverallThroughput();
        }catch(RemoteException re){
            CnCLogger.Log.error("rpc failure", re);
            throw new ServiceException(re.getMessage(), re);
        }catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
    }

    public double getCurrentThroughput() throws ServiceException{
        try{
            return mService.getCurrentThroughput();
        }catch(RemoteException re){
            CnCLogger.Log.error("rpc failure", re);
            throw new ServiceException(re.getMessage(), re);
        }catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
    }

    public double getWindowedThroughput() throws ServiceException{
        try{
            return mService.getWindowedThroughput();
        }catch(RemoteException re){
            CnCLogger.Log.error("rpc failure", re);
            throw new ServiceException(re.getMessage(), re);
        }catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
    }

    @Override
    public void pauseDownloads() throws ServiceException{
        try{
            // A RemoteException's message is carried into the ServiceException, and the original
            // exception becomes its cause.
            mService.pauseDownloads();
        }catch(RemoteException re){
            CnCLogger.Log.error("rpc failure", re);
            throw new ServiceException(re.getMessage(), re);
        }catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
    }

    @Override
    public void resumeDownloads() throws ServiceException{
        try{
            mService.resumeDownloads();
        }catch(RemoteException re){
            CnCLogger.Log.error("rpc failure", re);
            throw new ServiceException(re.getMessage(), re);
        }catch(NullPointerException npe){
            CnCLogger.Log.error("service null", npe);
            throw new ServiceException("Service is not connected", npe);
        }
    }

    @Override
    public boolean isBound(){
        // Reports the flag, not whether mService is set; see mBound for the window where the two
        // differ.
        return mBound;
    }
}
