/*
 * Holds the Thai user-facing strings for an update flow, covering failures, dialogs, download,
 * decompression, the update-file list and the restart step, with each enum constant carrying its
 * text in the text field. Callers either read a constant's text directly, take a fresh array from
 * all(), or resolve a constant from a name string with lookupText, which ignores case and returns
 * null when nothing matches. Several constants are halves of a pair that are placed around a
 * runtime value when a message is built.
 */
package app.update.text;

import android.text.TextUtils;

import java.util.Locale;

public enum UpdateMessage {
    /**
     * The six constants from here on hold failure messages, one per stage of the update: info
     * request, download, decompression and recovery.
     */
    PACKAGE_INFO_REQUEST_FAIL("การเชื่อมต่อกับระบบผิดพลาด!"),
    PACKAGE_DOWNLOAD_FAIL("การดาวน์โหลดไฟล์อัพเดตล้มเหลว!"),
    PACKAGE_DOWNLOAD_STOP("การดาวน์โหลดไฟล์อัพเดตหยุดทำงาน!"),
    PACKAGE_DECOMPRESSION_FAIL("การคลายไฟล์อัพเดตที่ถูกบีบอัดล้มเหลว!"),
    PACKAGE_DECOMPRESSION_STOP("การคลายไฟล์อัพเดตที่ถูกบีบอัดหยุดทำงาน!"),
    PACKAGE_RECOVERY_FAIL("การอัพเดตระบบล้มเหลว!"),
    /* 对话框 主界面 */
    TITLE_MAIN("อัพเดตกล่องรับสัญญาณ"),
    CONTENT_MAIN("กรุณาเลือกวิธีในการอัพเดต"),
    BUTTON_POSITIVE_MAIN("ทางอุปกรณ์ต่อพ่วง"),
    BUTTON_NEGATIVE_MAIN("ยกเลิก"),
    BUTTON_NEUTRAL_MAIN("ทางอินเทอร์เน็ต"),
    /* 对话框 将进行首个升级包更新 */
    TITLE_TIPS("การอัพเดต"),
    BUTTON_POSITIVE_TIPS("ยืนยัน"),
    BUTTON_NEGATIVE_TIPS("ยกเลิิก"),
    BUTTON_LATER_TIPS("ภายหลัง"),
    /* 对话框 有新的升级包 */
    TITLE_REQUEST("ระบบเครือข่าย"),
    CONTENT_REQUEST("กำลังรับข้อมูลการอัพเดต"),
    HAVE_A_NEW_UPGRADE_PACKAGE("สามารถอัพเกรดเป็นเวอร์ชั่นล่าสุด."),
    /**
     * Ends with a colon and a space, so a version string can be appended directly after it;
     * NEW_VERSION works the same way.
     */
    CURRENT_VERSION("เวอร์ชั่นปัจจุบัน : "),
    NEW_VERSION("เวอร์ชั่นใหม่ : "),
    NOTICE("บันทึกการอัพเกรด:"),
    IS_THE_LATEST_VERSION(" เป็นเวอร์ชั่นล่าสุดแล้ว"),
    TITLE_DOWNLOAD("ดาวน์โหลด"),
    /* 标题 重新连接 */
    TITLE_RECONNECT("การเชื่อมต่อระบบใหม่..."),
    /* 标题 检验 */
    TITLE_CHECK("การตรวจสอบ"),
    CONTENT_PACKAGE_CHECKING("กำลังตรวจสอบไฟล์อัพเดต,กรุณารอสักครู่"),
    /* 重新连接 */
    CONTENT_CONNECT_DOWNLOAD("กำลังเชื่อมต่อจากแหล่งที่มา..."),
    CONTENT_DOWNLOAD("กำลังดาวน์โหลดไฟล์อัพเดต:"),
    CONTENT_NETWORK_FAULT_DOWNLOAD("เกิดความผิดพลาดในการเชื่อมต่อระบบเครือข่าย,กำลังพยายามเชื่อมต่อใหม่"),
    BUTTON_BACKGROUND_DOWNLOAD("ดาวน์โหลดอยู่เบื้องหลัง"),
    BUTTON_CANCEL_DOWNLOAD("ยกเลิกการดาวน์โหลด"),
    NETWORK_STATUS_UNAVAILABLE("ไม่พบเครือข่ายที่ใช้งานได้"),
    /* 列表 升级文件列表 */
    TITLE_LIST("รายชื่อไฟล์"),
    TITLE_LIST_STATUS("รายชื่อไฟล์อัพเดต กำลังค้นหา..."),
    /**
     * Pairs with TITLE_LIST_RESULT_END: this text ends with "(" and that one ends with ")", so the
     * two wrap a value placed between them.
     */
    TITLE_LIST_RESULT_START("รายชื่อไฟล์อัพเดต("),
    TITLE_LIST_RESULT_END("รายการ)"),
    CONTENT_LIST_STATUS("กำลังค้นหาไฟล์อัพเดต,กรุณารอสักครู่..."),
    CONTENT_LIST_RESULT("ไม่พบไฟล์ติดตั้งที่สามารถใช้งานได้"),
    CONTENT_ENCRYPT_PACKAGE_FIND("พบไฟล์อัพเดตที่ถูกเข้ารหัสไว้"),
    PLEASE_WAIT("กรุณารอสักครู่"),
    EXTERNAL_STORAGE_DEVICE_AVAILABLE("อุปกรณ์เก็บข้อมูลภายนอกไม่สามารถใช้งานได้!"),

    /* 标题 正在解密升级包 */
    TITLE_DECRYPT("การคลายไฟล์ที่ถูกบีบอัด"),
    TITLE_DECRYPT_OFFLINE("กำลังคลายไฟล์ที่ถูกบีบอัดเพื่ออัพเดตการติดตั้ง..."),
    CONTENT_DECRYPT("กำลังคลายไฟล์อัพเดตที่ถูกบีบอัด,กรุณารอสักครู่"),
    BUTTON_BACKGROUND_DECRYPT("คลายไฟล์อยู่เบื้องหลัง"),
    BUTTON_CANCEL_DECRYPT("ยกเลิกการคลายไฟล์"),


    /* 标题 升级系统 */
    TITLE_RECOVERY("อัพเดตระบบ"),

    /* 按钮-确定 */
    BUTTON_POSITIVE_RECOVERY("อัพเดต"),

    /**
     * Opens a sentence that CONTENT_RECOVERY_END closes, so a value such as a countdown number
     * goes between the two texts.
     */
    CONTENT_RECOVERY_START("ระบบจะทำการรีสตาร์ทใน "),

    CONTENT_KEY_DOWN_RECOVERY_START("ภายหลังจากเลือกอัพเดตแล้ว เมื่อการอัพเดตเสร็จสิ้นเครื่องจะปิดแล้วเปิดใหม่เองโดยอัตโนมัติ:"),

    CONTENT_RECOVERY_END(" วินาทีเพื่อสิ้นสุดการอัพเดต"),

    /**
     * Starts with a newline so that, when appended to another message, this notice begins on its
     * own line.
     */
    CONTENT_NOTICE_RECOVERY("\nเพื่อหลีกเลี่ยงความผิดพลาด กรุณาอย่าตัดการเชื่อมต่ออินเทอร์เน็ต,ถอดปลั๊ก หรือปิดกล่องรับส\u0e4dญญาณในขณะอัพเดต\nการอัพเดตจะใช้เวลาสักครู่,กรุณารอจนกว่าเครื่องจะทำการปิดแล้วเปิดเครื่องใหม่เองโดยอัตโนมัติ");

    /**
     * The field is public and not final, so an assignment anywhere changes the text of that
     * constant for every caller in the process.
     */
    public String text;

    UpdateMessage(String s) {
        this.text = s;
    }

    /**
     * Returns a new array on each call, listing the constants in declaration order, so a caller
     * can reorder or overwrite its copy without affecting other callers or values().
     */
    public static UpdateMessage[] all() {
        return new UpdateMessage[]{
                PACKAGE_INFO_REQUEST_FAIL,
                PACKAGE_DOWNLOAD_FAIL,
                PACKAGE_DOWNLOAD_STOP,
                PACKAGE_DECOMPRESSION_FAIL,
                PACKAGE_DECOMPRESSION_STOP,
                PACKAGE_RECOVERY_FAIL,
                /* 对话框 主界面 */
                TITLE_MAIN,
                CONTENT_MAIN,
                BUTTON_POSITIVE_MAIN,
                BUTTON_NEGATIVE_MAIN,
                BUTTON_NEUTRAL_MAIN,/* 对话框 将进行首个升级包更新 */
                TITLE_TIPS,
                BUTTON_POSITIVE_TIPS,
                BUTTON_NEGATIVE_TIPS,
                BUTTON_LATER_TIPS,/* 对话框 有新的升级包 */
                TITLE_REQUEST,
                CONTENT_REQUEST,
                HAVE_A_NEW_UPGRADE_PACKAGE,
                CURRENT_VERSION,
                NEW_VERSION,
                NOTICE,
                IS_THE_LATEST_VERSION,
                TITLE_DOWNLOAD,
                /* 标题 重新连接 */
                TITLE_RECONNECT,
                /* 标题 检验 */
                TITLE_CHECK,
                CONTENT_PACKAGE_CHECKING,
                /* 重新连接 */
                CONTENT_CONNECT_DOWNLOAD,
                CONTENT_DOWNLOAD,
                CONTENT_NETWORK_FAULT_DOWNLOAD,
                BUTTON_BACKGROUND_DOWNLOAD,
                BUTTON_CANCEL_DOWNLOAD,
                NETWORK_STATUS_UNAVAILABLE,
                /* 列表 升级文件列表 */
                TITLE_LIST,
                TITLE_LIST_STATUS,
                TITLE_LIST_RESULT_START,
                TITLE_LIST_RESULT_END,
                CONTENT_LIST_STATUS,
                CONTENT_LIST_RESULT,
                CONTENT_ENCRYPT_PACKAGE_FIND,
                PLEASE_WAIT,
                EXTERNAL_STORAGE_DEVICE_AVAILABLE,
                /* 标题 正在解密升级包 */
                TITLE_DECRYPT,
                TITLE_DECRYPT_OFFLINE,
                CONTENT_DECRYPT,
                BUTTON_BACKGROUND_DECRYPT,
                BUTTON_CANCEL_DECRYPT,
                /* 标题 升级系统 */
                TITLE_RECOVERY,
                /* 按钮-确定 */
                BUTTON_POSITIVE_RECOVERY,
                CONTENT_RECOVERY_START,
                CONTENT_KEY_DOWN_RECOVERY_START,
                CONTENT_RECOVERY_END,
                CONTENT_NOTICE_RECOVERY
        };
    }

    /**
     * Scans values() linearly and returns the text of the first constant whose name matches
     * ignoring case. For example, "title_main" and "Title_Main" both give TITLE_MAIN's text. The
     * name must not be null, since name.toLowerCase would throw a NullPointerException.
     */
    public static String lookupText(String name) {
        for (UpdateMessage message : values()) {
            // Both sides are lowercased with Locale.ENGLISH so the match does not depend on the
            // device locale, where rules such as Turkish dotted i would otherwise change the
            // result of lowercasing.
            if (TextUtils.equals(name.toLowerCase(Locale.ENGLISH), message.name().toLowerCase(Locale.ENGLISH)))
                return message.text;
        }
        // Reached when no constant matches, for example an unknown name or an empty string, so
        // callers must handle a null result.
        return null;
    }
}
