package app.media.engine.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The IPC interface of the download engine service: its state, its throughput figures and the
 * download pause and resume.
 */
public interface IRemoteService extends IInterface {

    int state() throws RemoteException;

    double getOverallThroughput() throws RemoteException;

    double getCurrentThroughput() throws RemoteException;

    double getWindowedThroughput() throws RemoteException;

    void pauseDownloads() throws RemoteException;

    void resumeDownloads() throws RemoteException;

    /**
     * Binder-side base class. The service subclasses it, and clients get an instance through
     * asInterface.
     */
    abstract class Stub extends Binder implements IRemoteService {

        private static final String DESCRIPTOR = "app.media.engine.ipc.IRemoteService";

        static final int TRANSACTION_state = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getOverallThroughput = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCurrentThroughput = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getWindowedThroughput = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_pauseDownloads = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_resumeDownloads = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteService) {
                return (IRemoteService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_state:
                    data.enforceInterface(DESCRIPTOR);
                    int state = state();
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_getOverallThroughput:
                case TRANSACTION_getCurrentThroughput:
                case TRANSACTION_getWindowedThroughput:
                    data.enforceInterface(DESCRIPTOR);
                    double throughput = code == TRANSACTION_getOverallThroughput ? getOverallThroughput()
                            : code == TRANSACTION_getCurrentThroughput ? getCurrentThroughput() : getWindowedThroughput();
                    reply.writeNoException();
                    reply.writeDouble(throughput);
                    return true;
                case TRANSACTION_pauseDownloads:
                case TRANSACTION_resumeDownloads:
                    data.enforceInterface(DESCRIPTOR);
                    if (code == TRANSACTION_pauseDownloads)
                        pauseDownloads();
                    else
                        resumeDownloads();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IRemoteService {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public Parcel call(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (Throwable t) {
                    reply.recycle();
                    throw t;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public int state() throws RemoteException {
                Parcel reply = call(TRANSACTION_state);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            public double readDouble(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    return reply.readDouble();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public double getOverallThroughput() throws RemoteException {
                return readDouble(TRANSACTION_getOverallThroughput);
            }

            @Override
            public double getCurrentThroughput() throws RemoteException {
                return readDouble(TRANSACTION_getCurrentThroughput);
            }

            @Override
            public double getWindowedThroughput() throws RemoteException {
                return readDouble(TRANSACTION_getWindowedThroughput);
            }

            @Override
            public void pauseDownloads() throws RemoteException {
                call(TRANSACTION_pauseDownloads).recycle();
            }

            @Override
            public void resumeDownloads() throws RemoteException {
                call(TRANSACTION_resumeDownloads).recycle();
            }
        }
    }
}
