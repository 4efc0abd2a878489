package shm.mobile.shmessenger;

/*
 * Names of the supported IM services.
 */
public interface Services {

    String[] serviceNames = {"Yahoo!", "MSN", "GTalk"};
}
