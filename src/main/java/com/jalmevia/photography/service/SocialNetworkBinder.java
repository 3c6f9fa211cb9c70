/*
 * The aidl tool's Java for:
 *
 * import com.jalmevia.photography.data.OnlineAlbum;
 * import com.jalmevia.photography.data.User;
 * import com.jalmevia.photography.service.OnAuthenticateServiceListener;
 *
 * interface SocialNetworkBinder {
 *     void login(int serviceType, String userId, String password, OnAuthenticateServiceListener listener);
 *     boolean logout(int serviceType, String uid);
 *     User getUserInfo(int serviceType, String uid);
 *     OnlineAlbum[] getAlbums(int serviceType, String userId);
 *     OnlineAlbum createAlbum(int serviceType, String uid, String albumName, String albumDescription, boolean isPublic);
 *     void refreshUser(int serviceType);
 *     boolean downloadBuddyIcon(int serviceType, String url, String localPath);
 * }
 */
package com.jalmevia.photography.service;
public interface SocialNetworkBinder extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.jalmevia.photography.service.SocialNetworkBinder
  {
    /**
     * Token that starts every transaction; the proxy writes it and enforceInterface checks it, so
     * both sides must share it exactly.
     */
    private static final java.lang.String DESCRIPTOR = "com.jalmevia.photography.service.SocialNetworkBinder";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Lets queryLocalInterface find this object, so a same-process client gets the
      // implementation directly instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.jalmevia.photography.service.SocialNetworkBinder interface,
     * generating a proxy if needed.
     */
    public static com.jalmevia.photography.service.SocialNetworkBinder asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Inside the same process this returns the Stub, and its methods are then called with no
      // marshalling; from another process it returns null.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.jalmevia.photography.service.SocialNetworkBinder))) {
        return ((com.jalmevia.photography.service.SocialNetworkBinder)iin);
      }
      // A remote binder is wrapped so each method call becomes a transact with one of the codes
      // below.
      return new com.jalmevia.photography.service.SocialNetworkBinder.Stub.Proxy(obj);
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
        // Replies with the descriptor, so a caller can check which interface this binder serves.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_login:
        {
          // Argument order must mirror Proxy.login's writes: int serviceType, userId, password,
          // then the listener's binder.
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          com.jalmevia.photography.service.OnAuthenticateServiceListener _arg3;
          // A null binder gives a null listener; a binder from another process becomes an
          // OnAuthenticateServiceListener.Proxy, so the implementation's callbacks travel back to
          // the client that made the call.
          _arg3 = com.jalmevia.photography.service.OnAuthenticateServiceListener.Stub.asInterface(data.readStrongBinder());
          this.login(_arg0, _arg1, _arg2, _arg3);
          // Only the exception header is written, because login returns nothing; its outcome
          // reaches the client through the listener.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_logout:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          boolean _result = this.logout(_arg0, _arg1);
          reply.writeNoException();
          // A boolean travels as an int, 1 for true and 0 for false; Proxy.logout reads any
          // non-zero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getUserInfo:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.jalmevia.photography.data.User _result = this.getUserInfo(_arg0, _arg1);
          reply.writeNoException();
          // A presence flag precedes the object: 1 followed by the User's fields, or just 0 for
          // null, which Proxy.getUserInfo reads back as null.
          if ((_result!=null)) {
            reply.writeInt(1);
            // This flag marks the parcel as a return value written into a reply.
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getAlbums:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.jalmevia.photography.data.OnlineAlbum[] _result = this.getAlbums(_arg0, _arg1);
          reply.writeNoException();
          // writeTypedArray also covers a null array and null elements, so a null result from
          // getAlbums comes out of createTypedArray as null on the client.
          reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_createAlbum:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          boolean _arg4;
          // The boolean was sent as an int, so any non-zero value means public.
          _arg4 = (0!=data.readInt());
          com.jalmevia.photography.data.OnlineAlbum _result = this.createAlbum(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          // Same presence flag as getUserInfo: 1 and the album's fields, or 0 for a null album.
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_refreshUser:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          // No result is returned, so the reply holds only the exception header.
          this.refreshUser(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_downloadBuddyIcon:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          boolean _result = this.downloadBuddyIcon(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // Success of the download comes back as 1 or 0.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Any code this interface does not define goes to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.jalmevia.photography.service.SocialNetworkBinder
    {
      /**
       * The binder of the remote SocialNetworkBinder that every call is sent through.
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
      @Override public void login(int serviceType, java.lang.String userId, java.lang.String password, com.jalmevia.photography.service.OnAuthenticateServiceListener listener) throws android.os.RemoteException
      {
        // Both parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(userId);
          _data.writeString(password);
          // A null listener is sent as a null binder; a non-null one is sent as its binder, which
          // the receiving Stub turns back into a listener with asInterface.
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          // Flags 0 block the caller until the remote login returns, but not until authentication
          // ends, since that result arrives through the listener.
          mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
          // Rethrows an exception that the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean logout(int serviceType, java.lang.String uid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(uid);
          mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
          _reply.readException();
          // Reads the int the Stub wrote for the boolean result; any non-zero value means true.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.jalmevia.photography.data.User getUserInfo(int serviceType, java.lang.String uid) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.jalmevia.photography.data.User _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(uid);
          mRemote.transact(Stub.TRANSACTION_getUserInfo, _data, _reply, 0);
          _reply.readException();
          // The leading int tells whether a User follows; 0 means the service returned null.
          if ((0!=_reply.readInt())) {
            _result = com.jalmevia.photography.data.User.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.jalmevia.photography.data.OnlineAlbum[] getAlbums(int serviceType, java.lang.String userId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.jalmevia.photography.data.OnlineAlbum[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(userId);
          mRemote.transact(Stub.TRANSACTION_getAlbums, _data, _reply, 0);
          _reply.readException();
          // Mirrors writeTypedArray, so a null array and null elements keep their null.
          _result = _reply.createTypedArray(com.jalmevia.photography.data.OnlineAlbum.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.jalmevia.photography.data.OnlineAlbum createAlbum(int serviceType, java.lang.String uid, java.lang.String albumName, java.lang.String albumDescription, boolean isPublic) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.jalmevia.photography.data.OnlineAlbum _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(uid);
          _data.writeString(albumName);
          _data.writeString(albumDescription);
          // The boolean is sent as an int, 1 or 0.
          _data.writeInt(((isPublic)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_createAlbum, _data, _reply, 0);
          _reply.readException();
          // As with getUserInfo, 0 means the service returned no album.
          if ((0!=_reply.readInt())) {
            _result = com.jalmevia.photography.data.OnlineAlbum.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void refreshUser(int serviceType) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          // Synchronous even though nothing is returned: the call waits until the remote
          // refreshUser finishes.
          mRemote.transact(Stub.TRANSACTION_refreshUser, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public boolean downloadBuddyIcon(int serviceType, java.lang.String url, java.lang.String localPath) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(serviceType);
          _data.writeString(url);
          _data.writeString(localPath);
          mRemote.transact(Stub.TRANSACTION_downloadBuddyIcon, _data, _reply, 0);
          _reply.readException();
          // 1 or 0 from the Stub becomes the download result.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION: login +0 through
     * downloadBuddyIcon +6; inserting a method shifts the numbers after it, on both sides
     * together.
     */
    static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_logout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getUserInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getAlbums = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_createAlbum = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_refreshUser = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_downloadBuddyIcon = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
  }
  /**
   * Each method's serviceType selects, in SocialNetworkService, the agent registered under that
   * ServiceEnum.type().
   */
  public void login(int serviceType, java.lang.String userId, java.lang.String password, com.jalmevia.photography.service.OnAuthenticateServiceListener listener) throws android.os.RemoteException;
  public boolean logout(int serviceType, java.lang.String uid) throws android.os.RemoteException;
  public com.jalmevia.photography.data.User getUserInfo(int serviceType, java.lang.String uid) throws android.os.RemoteException;
  public com.jalmevia.photography.data.OnlineAlbum[] getAlbums(int serviceType, java.lang.String userId) throws android.os.RemoteException;
  public com.jalmevia.photography.data.OnlineAlbum createAlbum(int serviceType, java.lang.String uid, java.lang.String albumName, java.lang.String albumDescription, boolean isPublic) throws android.os.RemoteException;
  public void refreshUser(int serviceType) throws android.os.RemoteException;
  public boolean downloadBuddyIcon(int serviceType, java.lang.String url, java.lang.String localPath) throws android.os.RemoteException;
}
