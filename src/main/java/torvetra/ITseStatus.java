package torvetra;

/**
 * State of the TSE as the server sees it: self test, time set, sync interval, own port and mode.
 */
public interface ITseStatus {
	/**
	 * torvetra_2.main sets it to the listening port before any handler is created.
	 */
	void setServerPort(int port);

	int getServerPort();

	void setSyncDurationTime(long durationInSeconds);

	boolean isTseSelfTested();

	void setTseSelfTested(boolean tseSelfTested);

	boolean isTseTimeSet();

	void setTseTimeSet(boolean tseTimeSet);

	torvetra_2.Mode getMode();
}
