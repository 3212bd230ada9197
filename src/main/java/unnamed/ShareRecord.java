package unnamed;

/**
 * Header of a save slot (record store GYKD_TITLE + slot): a 40x40 ARGB thumbnail, the save time
 * and its text, and two more texts of the save.
 */
public final class ShareRecord {

	public final int slot;
	public final int[] thumbnail;
	public final long time;
	/** The save time as shown in the slot list, "MM/DD hh:mm". */
	public final String saveTime;
	public final String place;
	public final String detail;

	public ShareRecord(int slot, int[] thumbnail, long time, String saveTime, String place, String detail) {
		this.slot = slot;
		// The array is kept as passed, not copied, so later changes by the caller show in the
		// record.
		this.thumbnail = thumbnail;
		this.time = time;
		this.saveTime = saveTime;
		this.place = place;
		this.detail = detail;
	}
}
