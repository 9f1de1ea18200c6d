package com.privira.android

/** Thrown when the signed-in account is not a customer account. */
class MobileAccountDenied : SessionExpired("The Android app is for customer accounts. Admin and owner accounts cannot access it.")
