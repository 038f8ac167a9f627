/*
 * A blank screen that only reaches SipStackService. It binds in onStart and unbinds in onStop.
 * Once connected, it closes itself and checks the service's control menu: if the menu is already
 * shown it clears isSelectedNotibar, and otherwise it sets the flag and shows the menu.
 */
package com.dortevo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

public class ControlMenuBlank extends Activity {

	private SipStackService sipService = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// finish only schedules the close, so the service calls below still run for this
			// connection.
			finish(); //화면을 finish한다.

			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			if( sipService.controlMenu.getIsShowMenu() ) {
				sipService.isSelectedNotibar = false;
			} else {
				sipService.isSelectedNotibar = true;

				sipService.controlMenu.showMenuLayout();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

        Intent bindIntent = new Intent(ControlMenuBlank.this, SipStackService.class);
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

        unbindService(serviceConnection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
