/*
 * Connects to a Unix-domain socket in the filesystem namespace and runs its input and output sides
 * on background threads. start connects synchronously, then hands the socket to a ClientThread on
 * a single-thread executor. That thread launches an InputThread and an OutputThread, each on its
 * own executor, and reports success through IStartListener. close stops both threads, shuts the
 * socket down and drops the references, so a later start builds a new ClientThread.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Client {
  private final static String TAG = "client";
  private final static String SERVER_NAME = "/data/local/ipc/bf_dir";
  public final static int TYPE_DEFAULT_COMMAND = 0x00;
  public final static int TYPE_SINGLE_COMMAND = 0x02;
  private ClientThread clientThread;
  private LocalSocket clientSocket;
  private ExecutorService mClientThreadExecutor = Executors.newSingleThreadExecutor();
  volatile boolean hasStart = false;
  private IStartListener startListener;

  public boolean isStart() {
    return hasStart;
  }

  /**
   * Must be set before start, because start copies the listener into the new ClientThread.
   */
  public void setStartListener(IStartListener listener) {
    startListener = listener;
  }

  public interface IStartListener {
    void onStart(boolean isSuccess);
  }

  /**
   * Returns false only when connecting throws; in that case the socket is closed and the start
   * listener gets no callback.
   */
  public boolean start(int from, String format) {
    try {
      clientSocket = null;
      clientSocket = new LocalSocket();
      LocalSocketAddress endpoint = new LocalSocketAddress(SERVER_NAME, LocalSocketAddress.Namespace.FILESYSTEM);
      Log.w(TAG, "client socket connect");
      clientSocket.connect(endpoint);
      Log.w(TAG, "client socket connected");

      if (clientSocket.isConnected()) {
        LogUtil.d(TAG, "clientSocket.isConnected()");
        // The threads start asynchronously, so start can return before onStart(true) fires.
        clientThread = new ClientThread(clientSocket);
        clientThread.setStartListener(startListener);
        mClientThreadExecutor.execute(clientThread);
      } else {
        hasStart = false;
        if (startListener != null) {
          startListener.onStart(false);
        }
      }
    } catch (IOException e) {
      Log.w(TAG, "exception" + e.getMessage());
      e.printStackTrace();
      try {
        clientSocket.close();
      } catch (IOException ignored) {
      }
      hasStart = false;
      return false;
    }
    hasStart = true;
    return true;
  }

  /**
   * Valid only between a successful start and close, because close sets clientThread to null.
   */
  public InputThread getClientInputThread() {
    return clientThread.getIn();
  }

  public OutputThread getClientOutputThread() {
    return clientThread.getOut();
  }

  public void close() {
    if (!hasStart) {
      return;
    }
    // Both threads are told to stop before the socket is shut down.
    clientThread.closeInputThread();
    clientThread.closeOutputThread();
    try {
      if (clientSocket != null && clientSocket.isConnected()) {
        clientSocket.shutdownInput();
        clientSocket.shutdownOutput();
        clientSocket.close();
      }
      hasStart = false;
    } catch (IOException e) {
      e.printStackTrace();
      Log.w(TAG, e.getMessage());
    } finally {
      // Runs even when shutting the socket fails, detaching the input listener and dropping
      // references so this client can start again.
      clientThread.getIn().setListener(null);
      clientSocket = null;
      clientThread = null;
      hasStart = false;
    }
  }

  private static class ClientThread implements Runnable {
    private InputThread in;
    private OutputThread out;
    private ExecutorService mInputThreadExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mOutputThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept so closeOutputThread can cancel the output task with interruption.
     */
    private Future outputFuture = null;
    private IStartListener startListener;

    public void setStartListener(IStartListener listener) {
      startListener = listener;
    }

    public ExecutorService getIputThreadExecutor() {
      return mInputThreadExecutor;
    }

    public ExecutorService getOutPutThreadExecutor() {
      return mOutputThreadExecutor;
    }

    public ClientThread(LocalSocket clientSocket) {
      super();
      in = new InputThread(clientSocket);
      out = new OutputThread(clientSocket);
    }

    @Override
    public void run() {
      LogUtil.d(TAG, "ClientThread run");
      in.setStart(true);
      out.setStart(true);
      // The output side is submitted to keep its Future, while input is executed without one and
      // stops only through its start flag.
      outputFuture = mOutputThreadExecutor.submit(out);
      mInputThreadExecutor.execute(in);
      if (startListener != null) {
        startListener.onStart(true);
      }
    }

    public InputThread getIn() {
      return in;
    }

    public OutputThread getOut() {
      return out;
    }

    /**
     * shutdown refuses new tasks but does not interrupt the running InputThread, which ends once
     * it sees its cleared flag.
     */
    public void closeInputThread() {
      in.setStart(false);
      mInputThreadExecutor.shutdown();
    }

    public void closeOutputThread() {
      if (out != null) {
        out.setStart(false);
      }
      // cancel(true) interrupts the output thread if it is running; after these shutdowns this
      // ClientThread cannot run its threads again.
      if (outputFuture != null) {
        outputFuture.cancel(true);
      }
      mOutputThreadExecutor.shutdown();
    }
  }
}
