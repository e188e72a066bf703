package biz.brarorex.pcng.domain.jarrah;

/**
 * Navigation targets of the job ticketing application that the user web tools link to.
 */
public final class JarrahNav {

    private JarrahNav() {
    }

    /**
     * A job ticketing screen. The code is carried on the navigation link so that the job ticketing
     * application can open the matching screen.
     */
    public enum JarrahNavType {
        PRINT_ROOM("print-room");

        private final String code;

        JarrahNavType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
