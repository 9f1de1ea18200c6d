// Stand-in for Firebase Cloud Messaging's message: the data pairs a push carries.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
