package biz.brarorex.pcng.domain.jarrah;

import com.google.common.base.MoreObjects;

/**
 * Navigation targets of the job ticketing application that the user web tools link to. The job
 * ticketing application registers each of its print rooms as one of these.
 */
public final class JarrahNav {

    private final String name;
    private final String url;
    private final JarrahNavType type;

    public JarrahNav(final String name, final String url, final JarrahNavType type) {
        this.name = name;
        this.url = url;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public JarrahNavType getType() {
        return type;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("url", url)
                .add("type", type)
                .toString();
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

        /**
         * The type with the given code.
         *
         * @throws IllegalArgumentException if no type has that code
         */
        public static JarrahNavType valueOfCode(final String code) {
            for (JarrahNavType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown jarrah navigation type: " + code);
        }
    }
}
