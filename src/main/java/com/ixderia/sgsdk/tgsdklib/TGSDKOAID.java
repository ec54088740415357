/*
 * Reads the OAID, VAID and AAID identifiers from a device-identifier SDK that is reached only
 * through reflection, so several package layouts can be handled without compile-time linkage.
 * getOVID stores the context and listener, finds whichever listener interface is present, and
 * wraps this object in a dynamic proxy that implements it. It then passes the proxy to
 * MdidSdkHelper.InitSdk. The SDK later calls back into invoke; on OnSupport it reflects the three
 * getters on the supplier argument, stores the results and forwards them to the listener. getOVID
 * must run first, since invoke reads the context it stores.
 */
package com.ixderia.sgsdk.tgsdklib;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * @Description: 获取OAID/VAID/AAID，兼容多个版本的SDK.
 */

public final class TGSDKOAID implements InvocationHandler {

  /**
   * Set by getOVID and reused in invoke to reach the class loader.
   */
  private Context context = null;
  private final static String TAG = "TGSDKOAID";
  /**
   * Receives the ids; may be null, in which case the ids are only stored and logged.
   */
  private OidListener listener = null;
  /**
   * These three stay null until an OnSupport callback reads them successfully.
   */
  private String oaid = null;
  private String vaid = null;
  private String aaid = null;

  public void getOVID(Context context, OidListener listener) {
    this.context = context;
    this.listener = listener;
    // Three interface names are tried in turn and the first that loads is used; if none loads, the
    // SDK is never initialised and the listener is never called.
    Class callback = null;
    try {
      callback = context.getClassLoader().loadClass("com.bun.miitmdid.interfaces.IIdentifierListener");
    }catch (ClassNotFoundException e) {
      Log.e(TAG, "try to load oaid_sdk_v1.0.23 com.bun.miitmdid.interfaces.IIdentifierListener", e);
      try {
        callback = context.getClassLoader().loadClass("com.bun.supplier.IIdentifierListener");
      } catch (ClassNotFoundException e1) {
        Log.e(TAG, "try to load v1.0.13 com.bun.supplier.IIdentifierListener", e1);
        try {
          callback = context.getClassLoader().loadClass("com.bun.miitmdid.core.IIdentifierListener");
        } catch (ClassNotFoundException e2) {
          Log.e(TAG, "try to load v1.0.10 com.bun.miitmdid.core.IIdentifierListener", e2);
        }
      }
    }
    if (callback != null) {
      // The proxy routes every method of the listener interface to invoke on this object.
      Object callbackProxy = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{callback}, this);
      try{
        Class mdidSdk = context.getClassLoader().loadClass("com.bun.miitmdid.core.MdidSdkHelper");
        Method mInitSdk = mdidSdk.getMethod("InitSdk", Context.class, boolean.class, callback);
        // InitSdk is static, hence the null receiver; any reflective failure is only logged, so
        // the listener is not called.
        mInitSdk.invoke(null, context, true, callbackProxy);
      } catch (ClassNotFoundException e) {
        Log.e(TAG, "try to call InitSdk", e);
      } catch (NoSuchMethodException e) {
        Log.e(TAG, "try to call InitSdk", e);
      } catch (IllegalAccessException e) {
        Log.e(TAG, "try to call InitSdk", e);
      } catch (InvocationTargetException e) {
        Log.e(TAG, "try to call InitSdk", e);
      }
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    Log.d(TAG, "Call " + method.getName());
    if (method.getName().equals("OnSupport")
        && args != null
        && args.length > 1) {
      Class supplierClass = null;
      try {
        // The supplier interface is resolved with the same three-step fallback as the listener
        // interface in getOVID.
        supplierClass = context.getClassLoader().loadClass("com.bun.miitmdid.interfaces.IdSupplier");
      } catch (ClassNotFoundException e) {
        Log.e(TAG, "try to load oaid_sdk_v1.0.23 com.bun.miitmdid.interfaces.IdSupplier", e);
        try {
          supplierClass = context.getClassLoader().loadClass("com.bun.supplier.IdSupplier");
        } catch (ClassNotFoundException e1) {
          Log.e(TAG, "try to load v1.0.13 com.bun.supplier.IdSupplier", e1);
          try {
            supplierClass = context.getClassLoader().loadClass("com.bun.miitmdid.supplier.IdSupplier");
          } catch (ClassNotFoundException e2) {
            Log.e(TAG, "try to load v1.0.10 com.bun.miitmdid.supplier.IdSupplier", e2);
          }
        }
      }
      if (supplierClass != null) {
        try {
          Method mOAID = supplierClass.getMethod("getOAID");
          Method mAAID = supplierClass.getMethod("getAAID");
          Method mVAID = supplierClass.getMethod("getVAID");
          // Getters are looked up on the interface and invoked on the supplier instance; any
          // failure, including a non-String result, is logged and the listener is not called.
          oaid = (String) mOAID.invoke(args[1]);
          aaid = (String) mAAID.invoke(args[1]);
          vaid = (String) mVAID.invoke(args[1]);
          Log.d(TAG, "OAID = " + oaid);
          Log.d(TAG, "AAID = " + aaid);
          Log.d(TAG, "VAID = " + vaid);
          if (listener != null) {
            // Argument order is oaid, vaid, aaid, while the getters above run in oaid, aaid, vaid
            // order.
            listener.onIdsAvailable(oaid, vaid, aaid);
          }
        } catch (Throwable e) {
          Log.e(TAG, "try to getOAID getAAID getVAID ", e);
        }
      }
    }
    return null;
  }

  /**
   * Any of the three ids may be null if the supplier returns null for it.
   */
  public interface OidListener {
    void onIdsAvailable(String oaid, String vaid, String aaid);
  }
}
