package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the result callback of the handheld's built-in printer service (an AIDL interface
 * there, a plain Java interface here).
 */
public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    void onPrintResult(int code, String msg) throws RemoteException;
}
