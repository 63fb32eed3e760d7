package uk.dralarix.charles.stanley;

final class Shoutcastradio_1598456147_8fa02529f5$17 implements Runnable {
	final Shoutcastradio_1598456147_8fa02529f5 outer; final uk.dralarix.charles.stanley.AudioItem item;
	Shoutcastradio_1598456147_8fa02529f5$17(Shoutcastradio_1598456147_8fa02529f5 caller, uk.dralarix.charles.stanley.AudioItem _item){outer=caller; item=_item;}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Shoutcastradio_1598456147_8fa02529f5.removeEditorDialog(outer);
		Shoutcastradio_1598456147_8fa02529f5.showTrackInfoMessage(outer);
		outer.editItemId = item.id;
		outer.editTitle = "";
		outer.editArtist = "";
		outer.editAlbum = "";
		outer.editComment = "";
		outer.editItemUrl = item.url;
		Shoutcastradio_1598456147_8fa02529f5.clearTrackInfoRequest(outer);
		outer.editingTrackInfo = true;
		outer.showDialog(2);
	}
}
