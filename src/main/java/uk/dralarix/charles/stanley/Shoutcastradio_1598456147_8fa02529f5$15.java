package uk.dralarix.charles.stanley;

/**
 * Bound to one item; passes the track info result for that item back to the outer object.
 */
final class Shoutcastradio_1598456147_8fa02529f5$15 implements TrackInfoRequest.Listener {
	final Shoutcastradio_1598456147_8fa02529f5 outer; final uk.dralarix.charles.stanley.AudioItem item;
	Shoutcastradio_1598456147_8fa02529f5$15(Shoutcastradio_1598456147_8fa02529f5 caller, uk.dralarix.charles.stanley.AudioItem _item){outer=caller; item=_item;}

	@Override
	public final void onMessage(final String comment, final int responseCode) {
		// Only these two response codes store the comment in trackInfoMessage; other messages are
		// dropped.
		if (responseCode == -3 || responseCode == -1) {
			outer.trackInfoMessage = comment;
		}
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		Shoutcastradio_1598456147_8fa02529f5.onTrackInfoResult(outer, item, result);
	}
}
