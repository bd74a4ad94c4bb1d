/*
 * Binds a context to the service named by getServiceClass and tracks the binding as Disconnected,
 * Connecting or Connected. connectWithTimeout binds and can arm a timer that calls the listener if
 * no binder arrives in time. onServiceConnected cancels that timer and lets the subclass accept or
 * refuse the binder before onConnected runs. disconnect cancels the timer, resets the state, calls
 * onDisconnected and unbinds.
 */
package com.jalleria.alarm_me.model.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.jalleria.alarm_me.model.Duration2;

/**
 * A service binder for some type of Activity
 *
 */
public abstract class ServiceBinder implements ServiceConnection {

	private final Context context;
	private final TimeoutListener listener;

	/**
	 * Guards connect and disconnect: connecting starts only from Disconnected, and disconnecting
	 * does nothing there.
	 */
	private ConnectionState state = ConnectionState.Disconnected;
	/**
	 * The Handler uses the constructing thread's Looper, so the timeout runs on that thread.
	 */
	private Handler handler = new Handler();
	private TimeoutTask timeoutTask = new TimeoutTask();

	public ServiceBinder(Context context, TimeoutListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void connect() {
		connectWithTimeout(null);
	}

	public void connectWithTimeout(Duration2 timeout) {
		// A call while Connecting or Connected is ignored, so repeated connects do not bind twice.
		if (!state.equals(ConnectionState.Disconnected)) {
			return;
		} else {

			state = ConnectionState.Connecting;
			if (timeout != null) {
				// The timeout only notifies the listener; it changes neither the state nor the
				// binding.
				handler.postDelayed(timeoutTask, Duration2.toMillis(timeout));
			}

			context.bindService(new Intent(getContext(), getServiceClass()), this, Context.BIND_AUTO_CREATE);

		}
	}

	/**
	 * This specifies the type of service.
	 */
	public abstract Class getServiceClass();

	public void disconnect() {

		if (state.equals(ConnectionState.Disconnected)) {
			return;
		} else {

			handler.removeCallbacks(timeoutTask);

			state = ConnectionState.Disconnected;
			onDisconnected();
			context.unbindService(this);
		}
	}

	/*******************************************
	 * ServiceConnection
	 ******************************************/
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		handler.removeCallbacks(timeoutTask);
		// When acceptBinder refuses the binder, the state goes back to Disconnected and
		// onConnected is skipped.
		if(acceptBinder(iBinder)){
			state = ConnectionState.Connected;
			onConnected();
		} else {
			state = ConnectionState.Disconnected;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		// Called by the system when the bound service's process is lost; the state resets without
		// unbinding, so connect is accepted again.
		state = ConnectionState.Disconnected;
		onDisconnected();
	}

	/*******************************************
	 * The Future - IMPORTANT. MUST DO when connected.
	 ******************************************/
	protected abstract void onConnected();

	protected abstract boolean acceptBinder(IBinder rawBinder);

	public void onDisconnected() {}

	/*******************************************
	 * Getters/Setters
	 ******************************************/

	public Context getContext() {
		return context;
	}

	protected ConnectionState getState() {
		return state;
	}

	/*******************************************
	 * Inner Classes
	 ******************************************/

	private final class TimeoutTask implements Runnable {

		@Override
		public void run() {
			listener.onTimeout();
		}
	}

	public static interface TimeoutListener {
		void onTimeout();
	}

	public enum ConnectionState {
		Connecting,
		Connected,
		Disconnected
	}
}
