/*
 * Eagerly creates its single instance at class load; the private constructor assigns the shared
 * static logger used through the class.
 */
package util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendEmailUsingGMailSMTP {

    static Logger logger = null;

    private SendEmailUsingGMailSMTP() {
        logger = LoggerFactory.getLogger("GAMESTATS");
    }

    private static SendEmailUsingGMailSMTP instance = new SendEmailUsingGMailSMTP();

    public static SendEmailUsingGMailSMTP getInstance() {
        return instance;
    }

}
