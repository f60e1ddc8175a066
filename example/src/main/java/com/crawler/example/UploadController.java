package com.crawler.example;

import com.crawler.res.common.UploaderBaseController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The app's upload controller: every route of UploaderBaseController under /upload.
 */
@Controller
@RequestMapping("/upload")
public class UploadController extends UploaderBaseController {
}
