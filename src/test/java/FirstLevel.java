import org.junit.After;
import org.junit.Before;

/** Each test plays on a new game of the first level, after a first start of the MIDlet. */
abstract class FirstLevel {

	protected Phone phone;

	@Before
	public void start() {
		phone = Phone.fresh();
		Build.level(phone, 0);
	}

	@After
	public void stop() {
		phone.stop();
	}
}
