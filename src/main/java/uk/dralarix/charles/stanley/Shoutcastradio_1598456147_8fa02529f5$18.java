package uk.dralarix.charles.stanley;

import android.widget.Toast;

final class Shoutcastradio_1598456147_8fa02529f5$18 implements Runnable {
	final Shoutcastradio_1598456147_8fa02529f5 outer;
	Shoutcastradio_1598456147_8fa02529f5$18(Shoutcastradio_1598456147_8fa02529f5 caller){outer=caller;}

	@Override
	public final void run() {
		// Dialog 3 is closed before the user is told the track info could not be fetched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
