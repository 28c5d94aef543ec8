/*
 * Binder IPC contract with one call, getProxyUrl, returning the HTTP proxy address as a string.
 * HttpProxyStub is the service side: it registers itself under DESCRIPTOR and answers transactions
 * in onTransact, while asInterface gives clients either that local object or an HttpProxyStubProxy
 * that marshals the call across processes. Both sides must agree on DESCRIPTOR, the transaction
 * code and the reply layout of exception header followed by the string.
 */
package app.proxy.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This represents the IPC interface for the client http proxy service.
 */
public interface IHttpProxyService extends IInterface {

    /**
     * Returns the URL for the HTTP proxy.
     * @return the proxy url
     */
    public String getProxyUrl() throws RemoteException;

    abstract class HttpProxyStub extends Binder implements IHttpProxyService {

        private static final String DESCRIPTOR = "com.briridor.virtuososdk.interfaces.IClientHTTPService";

        static final int TRANSACTION_getProxyUrl = IBinder.FIRST_CALL_TRANSACTION;

        /** Construct the stub at attach it to the interface. */
        public HttpProxyStub() {
            // Attaching under DESCRIPTOR lets queryLocalInterface find this object, so callers in
            // the same process skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IClientHTTPService interface,
         * generating a proxy if needed.
         */
        public static IHttpProxyService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A null from queryLocalInterface means the binder lives in another process, so calls
            // are wrapped in a proxy.
            if (((iin != null) && (iin instanceof IHttpProxyService))) {
                return ((IHttpProxyService) iin);
            }
            return new HttpProxyStubProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int transactionFlags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getProxyUrl: {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR by throwing
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getProxyUrl();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    // This literal equals DESCRIPTOR and must stay in step with it.
                    reply.writeString("com.briridor.virtuososdk.interfaces.IClientHTTPService");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, transactionFlags);
        }

        public static class HttpProxyStubProxy implements IHttpProxyService {
            public IBinder service;

            public HttpProxyStubProxy(IBinder obj) {
                this.service = obj;
            }

            @Override
            public String getProxyUrl() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel result = Parcel.obtain();   //result value
                String _result;
                try {
                    parcel.writeInterfaceToken(DESCRIPTOR);
                    this.service.transact(TRANSACTION_getProxyUrl, parcel, result, 0);
                    // Rethrows any exception the service wrote into the reply before the string is
                    // read; the finally block recycles both parcels either way.
                    result.readException();
                    _result = result.readString();
                } finally {
                    result.recycle();
                    parcel.recycle();
                }
                return _result;
            }

            @Override
            public IBinder asBinder() {
                return service;
            }

        }
    }
}
