/*
 * Lists the error outcomes that can be stored on a RegistrationEntity through setErrorCode, where
 * hasError picks them up.
 */
package ru.cynelin.agent.common.registration;

public enum RegistrationErrorCode {
    CABINET_IS_DISCONNECTED,
    KKT_IS_ALREADY_FISCAL,
    KKT_NOT_FISCAL,
    FN_CLOSED,
    FN_NOT_REGISTERED,
    FN_ALREADY_REGISTERED,

    CLOUD_REGISTRATION_STARTED,
    CFG_ERROR,
    KKT_REGISTER_INFO_FAILED,
    DATE_ERROR,
    KKT_REG_NUM_EMPTY,
    INVALID_KKT_REG_NUM,
    KKT_INN_EMPTY,
    ADDR_EMPTY,
    REAL_ADDR_EMPTY,
    FS_ERROR,
    HAS_UNSENT_DOCUMENTS,
    SHIFT_IS_OPENED,
    FN_IS_DIFFERENT
}
