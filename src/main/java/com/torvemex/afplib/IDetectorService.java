/*
 * Lets one process call a detector service in another process over Android Binder, or call it
 * directly when both share a process. On the service side, Stub.onTransact reads the transaction
 * code, checks the interface token and calls the matching method. It then writes a no-exception
 * marker followed by any result. On the client side, Proxy turns each call into a Parcel: the
 * interface token, then any argument. It sends the Parcel with transact and reads the reply in the
 * same order the stub wrote it. A single process-wide default implementation can answer a call
 * when transact reports that the code was not handled.
 */
package com.torvemex.afplib;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDetectorService extends IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IDetectorService
  {
    /**
     * The proxy writes this string as the interface token and the stub checks it with
     * enforceInterface, so both sides must use the same value.
     */
    private static final String DESCRIPTOR = "com.torvemex.afplib.IDetectorService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IDetectorService interface,
     * generating a proxy if needed.
     */
    public static IDetectorService asInterface(IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface finds the object the constructor attached only when the binder lives
      // in this process, so same-process callers skip parceling entirely.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IDetectorService))) {
        return ((IDetectorService)iin);
      }
      // A binder from another process is wrapped so that each call becomes a transaction.
      return new IDetectorService.Stub.Proxy(obj);
    }
    @Override public IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code)
      {
        // Answers descriptor queries from the framework, which carry no interface token to check.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_isRunning:
        {
          data.enforceInterface(DESCRIPTOR);
          boolean _result = this.isRunning();
          reply.writeNoException();
          // The boolean travels as an int, and the proxy treats any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_clearState:
        {
          data.enforceInterface(DESCRIPTOR);
          this.clearState();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_send:
        {
          data.enforceInterface(DESCRIPTOR);
          android.os.Message _arg0;
          // A leading int tells whether a Message follows: 0 means null, otherwise the Message is
          // read; this mirrors the 1 or 0 the proxy writes before the message.
          if ((0!=data.readInt())) {
            _arg0 = android.os.Message.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.send(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getLastError:
        {
          data.enforceInterface(DESCRIPTOR);
          int _result = this.getLastError();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        default:
        {
          // Codes this interface does not define fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements IDetectorService
    {
      private IBinder mRemote;
      Proxy(IBinder remote)
      {
        mRemote = remote;
      }
      @Override public IBinder asBinder()
      {
        return mRemote;
      }
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public boolean isRunning() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isRunning, _data, _reply, 0);
          // A false return means the remote side did not handle the code, so the call goes to the
          // registered default implementation when one is set.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isRunning();
          }
          // The stub writes the exception header before the result, so the header must be read
          // first; an exception reported remotely is rethrown here.
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          // Both parcels go back to the pool in finally, so this also happens on an early return
          // or an exception.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void clearState() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearState();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void send(android.os.Message msg) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((msg!=null)) {
            _data.writeInt(1);
            msg.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().send(msg);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int getLastError() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLastError, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getLastError();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * Shared by every proxy in the process; setDefaultImpl fills it and getDefaultImpl reads it.
       */
      public static IDetectorService sDefaultImpl;
    }
    /**
     * Stub and Proxy both use these constants, so each method's code is fixed by its offset from
     * FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_clearState = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_send = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getLastError = (IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(IDetectorService impl) {
      // Only the first non-null implementation is kept; later calls, and calls with null, return
      // false and leave it unchanged.
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static IDetectorService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public boolean isRunning() throws RemoteException;
  public void clearState() throws RemoteException;
  public void send(android.os.Message msg) throws RemoteException;
  public int getLastError() throws RemoteException;
  /**
   * No-op implementation that returns false, 0 and a null binder, so it can be registered through
   * setDefaultImpl.
   */
  class Default implements IDetectorService
  {
    @Override public IBinder asBinder()
    {
      return null;
    }
    @Override public boolean isRunning()
    {
      return false;
    }
    @Override public void clearState()
    {
    }
    @Override public void send(android.os.Message msg)
    {
    }
    @Override public int getLastError()
    {
      return 0;
    }
  }

}
