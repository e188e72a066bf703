package biz.brarorex.pcng.service.jarrah;

import biz.brarorex.pcng.domain.jarrah.JarrahNav;
import biz.brarorex.pcng.webservices.rest.controllers.api.JarrahAPIController;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles registration of jarrah printing rooms sent by the jarrah process via the
 * {@link JarrahAPIController.JarrahRegistrationRequest}.
 *
 */
@Service
public class JarrahPrintRoomRegistration {

    // region vars
    private static final Logger logger = LoggerFactory.getLogger(JarrahPrintRoomRegistration.class);

    private final JarrahStatus jarrahStatus;

    private final List<JarrahNav> jarrahNavList = new ArrayList<>();
    // endregion vars

    @Autowired
    public JarrahPrintRoomRegistration(final JarrahStatus jarrahStatus) {
        this.jarrahStatus = jarrahStatus;
    }


    /**
     * Accepts print rooms from a jarrah registration request and replaces the registered print rooms with them.
     * @param printRooms A list of print rooms
     */
    public synchronized void registerJarrahPrintRooms(final List<JarrahAPIController.JarrahRegistrationRequest.JarrahPrintRoom> printRooms) {
        // The new list is built before the old one is cleared, so if building any room throws, the
        // previously registered rooms stay in place.
        List<JarrahNav> latestJarrahNavList = new ArrayList<>();

        for (final JarrahAPIController.JarrahRegistrationRequest.JarrahPrintRoom printRoom : printRooms) {
            final JarrahNav jarrahNav = new JarrahNav(printRoom.name, printRoom.url,
                    JarrahNav.JarrahNavType.valueOfCode(printRoom.type));
            latestJarrahNavList.add(jarrahNav);
            logger.debug("Registered jarrah print room : {}", jarrahNav);

        }
        // The request replaces the whole list. An empty request removes every room but still marks
        // jarrah as running.
        jarrahNavList.clear();
        jarrahNavList.addAll(latestJarrahNavList);

        // Every registration refreshes the running flag, even one with no rooms.
        jarrahStatus.handlePrintRoomRegistration();
    } // end registerJarrahPrintRooms


    public synchronized List<JarrahNav> getJarrahNavList() {
        // Callers get a snapshot that cannot be modified, so a later registration does not change
        // a list they already hold.
        return ImmutableList.copyOf(jarrahNavList);
    } // end getJarrahNavList
} // end JarrahPrintRoomRegistration
