import org.junit.After;
import org.junit.Before;

/** A new phone for each test, started as the program starts, and stopped after it. */
public abstract class PhoneTest {

    Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @After
    public void stopPhone() throws Exception {
        phone.stop();
    }
}
