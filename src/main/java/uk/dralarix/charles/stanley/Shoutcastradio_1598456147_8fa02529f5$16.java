package uk.dralarix.charles.stanley;

final class Shoutcastradio_1598456147_8fa02529f5$16 implements TrackInfoCallback {
	final Shoutcastradio_1598456147_8fa02529f5 outer; final uk.dralarix.charles.stanley.AudioItem item;
	Shoutcastradio_1598456147_8fa02529f5$16(Shoutcastradio_1598456147_8fa02529f5 caller, uk.dralarix.charles.stanley.AudioItem _item){outer=caller; item=_item;}

	@Override
	public final void onTrackInfo(TrackInfo track){
		// removeDialog discards dialog 3 so it is built afresh the next time it is shown.
		outer.removeDialog(3);
		Shoutcastradio_1598456147_8fa02529f5.removeEditorDialog(outer);
		outer.editItemId = item.id;
		if (track != null) {
			outer.editTitle = track.title;
			outer.editArtist = track.artist;
			outer.editAlbum = track.album;
		} else {
			// Blanked when no track came back, so values from an earlier edit do not carry over.
			outer.editTitle = "";
			outer.editArtist = "";
			outer.editAlbum = "";
		}
		outer.editComment = "";
		outer.editItemUrl = item.url;
		Shoutcastradio_1598456147_8fa02529f5.clearTrackInfoRequest(outer);
		outer.editingTrackInfo = true;
		Shoutcastradio_1598456147_8fa02529f5.showTrackInfoMessage(outer);
		// Shown last, after every edit field and editingTrackInfo are set for this item.
		outer.showDialog(2);
	}
}
