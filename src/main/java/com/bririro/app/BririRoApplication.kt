package com.bririro.app

import android.app.Application

class BririRoApplication : Application()
