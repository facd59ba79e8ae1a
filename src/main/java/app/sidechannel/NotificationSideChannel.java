/*
 * Defines a Binder interface with a single one-way call, notify, which passes a package name, id,
 * tag and optional Notification to another component. Proxy writes the arguments into a Parcel and
 * sends it. Stub, on the receiving side, decodes them in the same order and calls the implementing
 * notify. asInterface chooses between the two: the object itself when it lives in the calling
 * process, otherwise a Proxy over the remote binder.
 */
package app.sidechannel;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public interface NotificationSideChannel extends android.os.IInterface {
    abstract class Stub extends Binder implements NotificationSideChannel {
        public Stub() {
            attachInterface(this, "android.support.v4.app.INotificationSideChannel");
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        // Reads notify's arguments in the order Proxy writes them.
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            if (code == IBinder.FIRST_CALL_TRANSACTION) {
                data.enforceInterface("android.support.v4.app.INotificationSideChannel");
                String packageName = data.readString();
                int id = data.readInt();
                String tag = data.readString();
                // A zero marker written by ParcelUtil means no Notification follows, so null is
                // passed.
                notify(packageName, id, tag, data.readInt() != 0 ? android.app.Notification.CREATOR.createFromParcel(data) : null);
                return true;
            }
            // Other codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static NotificationSideChannel asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Returns the local object only when this binder was created in this process with the
            // same descriptor, so calls then skip parceling.
            android.os.IInterface iin = obj.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (((iin != null) && (iin instanceof NotificationSideChannel))) {
                return ((NotificationSideChannel) iin);
            }
            return new Proxy(obj);
        }

        private static class Proxy implements NotificationSideChannel {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notify(String packageName, int id, String tag, android.app.Notification notification) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    _data.writeString(packageName);
                    _data.writeInt(id);
                    _data.writeString(tag);
                    ParcelUtil.writeParcelable(_data, notification, 0);
                    // FLAG_ONEWAY with no reply parcel means the call returns without waiting for
                    // the receiver, and no result or remote exception comes back.
                    mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Returned to the pool in finally so the parcel is released even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }

    void notify(String packageName, int id, String tag, android.app.Notification notification) throws android.os.RemoteException;

    class ParcelUtil {
        /**
         * Writes a 1 marker followed by the value, or a lone 0 for null, which is the layout
         * onTransact reads back.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
