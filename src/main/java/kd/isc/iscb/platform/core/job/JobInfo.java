/*
 * Immutable summary of one job record: id, state, title and the factory of its type. Only code in
 * this package can create one, through the package-private constructor.
 */
package kd.isc.iscb.platform.core.job;

public class JobInfo {
	private final long id;
	private final JobState state;
	private final String title;
	private final JobFactory factory;

	JobInfo(long id, JobState state, String title, JobFactory factory) {
		this.id = id;
		this.state = state;
		this.title = title;
		this.factory = factory;
	}

	public long getId() {
		return id;
	}

	public JobState getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return factory;
	}
}
