package com.xyz.base.service.vod.api

interface MVodService
