package com.xyz.base.service.ui_template.api

/**
 * UI模板服务接口
 */
interface TemplateService
