/*
 * The aidl tool's Java for:
 *
 * interface OnAuthenticateServiceListener {
 *     void onSuccess(int serviceType, String userName, String userId, String password, String token, long authenticateTime);
 *     void onError(int serviceType, String userName, String password, int error);
 * }
 */
package com.jalmevia.photography.service;
/**
 * Callback interface that a caller passes across processes to receive the outcome of a login:
 * onSuccess carries the service type, user name, user id, password, token and authentication time,
 * and onError carries the service type, user name, password and an error code; Stub receives calls
 * on the implementing side, Proxy sends them from the calling side, and both must agree on the
 * descriptor and the transaction codes.
 */
public interface OnAuthenticateServiceListener extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.jalmevia.photography.service.OnAuthenticateServiceListener
  {
    /**
     * Every call starts with this token, written by Proxy and checked by enforceInterface, so both
     * sides must use the identical string or every call is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.jalmevia.photography.service.OnAuthenticateServiceListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering this object under the descriptor makes queryLocalInterface return it, which
      // lets asInterface hand back the object itself inside the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.jalmevia.photography.service.OnAuthenticateServiceListener interface,
     * generating a proxy if needed.
     */
    public static com.jalmevia.photography.service.OnAuthenticateServiceListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // A binder from this process yields the Stub itself here, so calls run directly with no
      // parceling; a binder from another process yields null.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.jalmevia.photography.service.OnAuthenticateServiceListener))) {
        return ((com.jalmevia.photography.service.OnAuthenticateServiceListener)iin);
      }
      // For a remote binder, each call is packed into a Parcel and sent through the Proxy.
      return new com.jalmevia.photography.service.OnAuthenticateServiceListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers a descriptor query so a caller can learn which interface this binder serves.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onSuccess:
        {
          // Reads must follow Proxy.onSuccess's write order exactly: int, four strings, long, that
          // is, serviceType, userName, userId, password, token, authenticateTime.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          long _arg5;
          _arg5 = data.readLong();
          this.onSuccess(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
          // Marks the reply as exception-free; Proxy's readException consumes this header before
          // returning.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onError:
        {
          // Same check for onError, whose order is int, two strings, int: serviceType, userName,
          // password, error.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          this.onError(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Any code this interface does not define goes to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.jalmevia.photography.service.OnAuthenticateServiceListener
    {
      /**
       * The remote binder that every call of this proxy is sent through.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onSuccess(int serviceType, java.lang.String userName, java.lang.String userId, java.lang.String password, java.lang.String token, long authenticateTime) throws android.os.RemoteException
      {
        // Parcels come from a shared pool and go back through recycle in the finally block, even
        // when transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(userName);
          _data.writeString(userId);
          _data.writeString(password);
          _data.writeString(token);
          _data.writeLong(authenticateTime);
          // Flags 0 make the call synchronous, so the caller blocks until the remote onSuccess
          // returns.
          mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
          // Rethrows an exception that the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onError(int serviceType, java.lang.String userName, java.lang.String password, int error) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(userName);
          _data.writeString(password);
          _data.writeInt(error);
          // Also synchronous: the caller waits for the remote onError to finish.
          mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes are numbered from FIRST_CALL_TRANSACTION in declaration order, giving onSuccess +0 and
     * onError +1; reordering the methods changes the codes on both sides together.
     */
    static final int TRANSACTION_onSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  /**
   * In SocialNetworkService, serviceType is the ServiceEnum.type() of the agent that logged in.
   */
  public void onSuccess(int serviceType, java.lang.String userName, java.lang.String userId, java.lang.String password, java.lang.String token, long authenticateTime) throws android.os.RemoteException;
  public void onError(int serviceType, java.lang.String userName, java.lang.String password, int error) throws android.os.RemoteException;
}
