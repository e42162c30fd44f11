package io.rallevik.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.PowerManager;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 枚举 Camera2 输出尺寸结合 MediaCodec 编码能力，上报真实画质档位。 */
public final class VideoCaptureCapabilities {
  private VideoCaptureCapabilities() {}

  /**
   * The result always holds "modes", "codec" (always "vp8") and "hot". "deviceId" is added only
   * when a camera with the requested facing exists. Any exception empties "modes" but keeps the
   * other keys.
   */
  public static Map<String, Object> inspect(Context context, boolean frontCamera) {
    final Map<String, Object> result = new HashMap<>();
    final List<Map<String, Object>> modes = new ArrayList<>();
    result.put("modes", modes);
    result.put("codec", "vp8");

    // Thermal status needs API 29; earlier devices always report not hot. At SEVERE or above,
    // every candidate faster than 30 fps is skipped.
    boolean hot = false;
    if (Build.VERSION.SDK_INT >= 29) {
      final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (powerManager != null) {
        hot = powerManager.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
      }
    }
    result.put("hot", hot);

    try {
      final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      if (manager == null) {
        return result;
      }

      String cameraId = null;
      CameraCharacteristics characteristics = null;
      // The first camera with the requested facing is used, even if others exist.
      for (final String id : manager.getCameraIdList()) {
        final CameraCharacteristics info = manager.getCameraCharacteristics(id);
        final Integer facing = info.get(CameraCharacteristics.LENS_FACING);
        if (facing != null && facing == (frontCamera ? CameraCharacteristics.LENS_FACING_FRONT
                                                     : CameraCharacteristics.LENS_FACING_BACK)) {
          cameraId = id;
          characteristics = info;
          break;
        }
      }
      if (cameraId == null) {
        return result;
      }
      result.put("deviceId", cameraId);

      final StreamConfigurationMap map =
          characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      final Range<Integer>[] aeRanges =
          characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
      if (map == null || aeRanges == null) {
        return result;
      }

      final Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
      if (sizes == null) {
        return result;
      }

      final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      final MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
      // Candidates run from best to worst, and "modes" keeps this order.
      final int[][] candidates = new int[][] {
          {1920, 1080, 60},
          {1280, 720, 60},
          {1920, 1080, 30},
          {1280, 720, 30},
      };

      for (final int[] candidate : candidates) {
        final int width = candidate[0];
        final int height = candidate[1];
        final int fps = candidate[2];
        if (hot && fps > 30) {
          continue;
        }

        boolean supportedBySensor = false;
        for (final Size size : sizes) {
          if (size.getWidth() != width || size.getHeight() != height) {
            continue;
          }
          final long minFrameDurationNs =
              map.getOutputMinFrameDuration(SurfaceTexture.class, size);
          // 60 fps allows 1e9 / 60 = 16,666,666 ns per frame. The +1 lets a sensor reporting
          // 16,666,667 ns pass. A duration of 0 is treated as unknown and rejected.
          if (minFrameDurationNs > 0 && minFrameDurationNs <= (1_000_000_000L / fps) + 1) {
            for (final Range<Integer> range : aeRanges) {
              if (range.contains(fps)) {
                supportedBySensor = true;
                break;
              }
            }
          }
        }
        if (!supportedBySensor) {
          continue;
        }

        boolean supportedByCodec = false;
        for (final MediaCodecInfo info : codecInfos) {
          // Above 30 fps only hardware encoders count, and that test exists only from API 29.
          // Before that, no 60 fps mode can be reported.
          if (!info.isEncoder() || (fps > 30 && !isHardwareEncoder(info))) {
            continue;
          }
          try {
            final MediaCodecInfo.VideoCapabilities videoCaps =
                info.getCapabilitiesForType("video/x-vnd.on2.vp8").getVideoCapabilities();
            if (videoCaps != null && videoCaps.areSizeAndRateSupported(width, height, fps)) {
              supportedByCodec = true;
              break;
            }
          } catch (IllegalArgumentException ignored) {
            // Codec does not advertise this MIME; keep probing other encoders.
          }
        }
        if (!supportedByCodec) {
          continue;
        }

        final Map<String, Object> mode = new HashMap<>();
        mode.put("width", width);
        mode.put("height", height);
        mode.put("fps", fps);
        modes.add(mode);
      }
    } catch (Exception ignored) {
      // A partial list is dropped, so a failure mid-probe reports no modes rather than a subset.
      modes.clear();
    }
    return result;
  }

  private static boolean isHardwareEncoder(MediaCodecInfo info) {
    return Build.VERSION.SDK_INT >= 29 && info.isHardwareAccelerated();
  }
}
