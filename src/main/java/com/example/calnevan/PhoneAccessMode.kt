package com.example.calnevan

/** How the phone gives the PC access to a folder: a managed folder is one the user picked. */
enum class PhoneAccessMode { MANAGED_FOLDER }
