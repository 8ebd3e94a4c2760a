/*
 * Stand-in for the IPTV service's stream servers: the MPEG-TS segments of the HLS streams
 * StandInServer serves. Part of StandInServer.
 */
package standin;

import java.io.ByteArrayOutputStream;

/**
 * Writes small MPEG-TS segments holding a real, decodable H.264 stream: grey frames (Baseline
 * profile, one IDR frame at the start of each segment, then frames that repeat it), with
 * timestamps that follow the segment's place in the stream.
 */
final class StandInTs {

    private static final int PMT_PID = 0x1000;
    private static final int VIDEO_PID = 0x100;

    private StandInTs() {
    }

    /**
     * One segment: frames at fps from startSeconds for durationSeconds, pictures of widthMbs x
     * heightMbs macroblocks (16 pixels each). segmentIndex tells IDR pictures apart.
     */
    static byte[] segment(long segmentIndex, double startSeconds, double durationSeconds, int fps,
                          int widthMbs, int heightMbs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] cc = new int[0x2000];
        writeSection(out, 0, cc, pat());
        writeSection(out, PMT_PID, cc, pmt());
        int frames = Math.max(1, (int) Math.round(durationSeconds * fps));
        for (int f = 0; f < frames; f++) {
            long clock = Math.round((startSeconds + (double) f / fps) * 90000.0);
            ByteArrayOutputStream es = new ByteArrayOutputStream();
            if (f == 0) {
                nal(es, 0, 9, new byte[] {0x10});
                nal(es, 3, 7, sps(widthMbs, heightMbs));
                nal(es, 3, 8, pps());
                nal(es, 3, 5, idrSlice(widthMbs * heightMbs, (int) (segmentIndex & 0xFFFF)));
            } else {
                nal(es, 0, 9, new byte[] {0x30});
                nal(es, 2, 1, pSlice(widthMbs * heightMbs, f & 0xF));
            }
            long pts = (clock + 9000L) & 0x1FFFFFFFFL;
            writePes(out, cc, pes(es.toByteArray(), pts), clock & 0x1FFFFFFFFL, f == 0);
        }
        return out.toByteArray();
    }

    // ---- H.264 ----

    /** Writes bits most significant first, with the Exp-Golomb codes of H.264. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | (int) ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int x = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(x);
            u(length - 1, 0);
            u(length, x);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        byte[] trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return out.toByteArray();
        }
    }

    private static byte[] sps(int widthMbs, int heightMbs) {
        Bits b = new Bits();
        b.u(8, 66);        // Baseline
        b.u(8, 0xC0);      // constraint_set0 and set1: constrained Baseline
        b.u(8, 10);        // level 1.0
        b.ue(0);           // seq_parameter_set_id
        b.ue(0);           // log2_max_frame_num_minus4: frame_num has 4 bits
        b.ue(2);           // pic_order_cnt_type 2: output order is decoding order
        b.ue(1);           // max_num_ref_frames
        b.u(1, 0);         // gaps_in_frame_num_value_allowed_flag
        b.ue(widthMbs - 1);
        b.ue(heightMbs - 1);
        b.u(1, 1);         // frame_mbs_only_flag
        b.u(1, 1);         // direct_8x8_inference_flag
        b.u(1, 0);         // frame_cropping_flag
        b.u(1, 0);         // vui_parameters_present_flag
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);           // pic_parameter_set_id
        b.ue(0);           // seq_parameter_set_id
        b.u(1, 0);         // CAVLC
        b.u(1, 0);         // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);           // num_slice_groups_minus1
        b.ue(0);           // num_ref_idx_l0_default_active_minus1
        b.ue(0);           // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);         // weighted_pred_flag
        b.u(2, 0);         // weighted_bipred_idc
        b.se(0);           // pic_init_qp_minus26
        b.se(0);           // pic_init_qs_minus26
        b.se(0);           // chroma_qp_index_offset
        b.u(1, 0);         // deblocking_filter_control_present_flag
        b.u(1, 0);         // constrained_intra_pred_flag
        b.u(1, 0);         // redundant_pic_cnt_present_flag
        return b.trailing();
    }

    /** An IDR picture whose macroblocks are all 16x16 DC-predicted with no residual: flat grey. */
    private static byte[] idrSlice(int mbs, int idrPicId) {
        Bits b = new Bits();
        b.ue(0);           // first_mb_in_slice
        b.ue(7);           // slice_type I (all slices)
        b.ue(0);           // pic_parameter_set_id
        b.u(4, 0);         // frame_num
        b.ue(idrPicId);
        b.u(1, 0);         // no_output_of_prior_pics_flag
        b.u(1, 0);         // long_term_reference_flag
        b.se(0);           // slice_qp_delta
        for (int i = 0; i < mbs; i++) {
            b.ue(3);       // mb_type I_16x16_2_0_0: DC prediction, no coded blocks
            b.ue(0);       // intra_chroma_pred_mode DC
            b.se(0);       // mb_qp_delta
            b.u(1, 1);     // coeff_token of the luma DC block: no coefficients
        }
        return b.trailing();
    }

    /** A P picture that skips every macroblock, i.e. repeats the previous picture. */
    private static byte[] pSlice(int mbs, int frameNum) {
        Bits b = new Bits();
        b.ue(0);           // first_mb_in_slice
        b.ue(5);           // slice_type P (all slices)
        b.ue(0);           // pic_parameter_set_id
        b.u(4, frameNum);
        b.u(1, 0);         // num_ref_idx_active_override_flag
        b.u(1, 0);         // ref_pic_list_modification_flag_l0
        b.u(1, 0);         // adaptive_ref_pic_marking_mode_flag
        b.se(0);           // slice_qp_delta
        b.ue(mbs);         // mb_skip_run
        return b.trailing();
    }

    /** Appends a NAL unit in Annex B form, with emulation prevention bytes. */
    private static void nal(ByteArrayOutputStream out, int refIdc, int type, byte[] rbsp) {
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write((refIdc << 5) | type);
        int zeros = 0;
        for (byte value : rbsp) {
            int v = value & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    // ---- MPEG-TS ----

    private static byte[] pes(byte[] es, long pts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = es.length + 8;
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(0xE0);
        out.write(length > 0xFFFF ? 0 : length >> 8);
        out.write(length > 0xFFFF ? 0 : length & 0xFF);
        out.write(0x80);
        out.write(0x80);   // PTS only
        out.write(5);
        out.write((int) (0x21 | ((pts >> 29) & 0x0E)));
        out.write((int) ((pts >> 22) & 0xFF));
        out.write((int) (((pts >> 14) & 0xFE) | 1));
        out.write((int) ((pts >> 7) & 0xFF));
        out.write((int) (((pts << 1) & 0xFE) | 1));
        out.write(es, 0, es.length);
        return out.toByteArray();
    }

    /** Splits a PES packet into TS packets; the first carries the PCR and the key-frame flag. */
    private static void writePes(ByteArrayOutputStream out, int[] cc, byte[] pes, long pcr, boolean key) {
        int pos = 0;
        boolean first = true;
        while (pos < pes.length) {
            byte[] fields = new byte[0];
            if (first) {
                fields = new byte[] {(byte) (0x10 | (key ? 0x40 : 0)),
                        (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1),
                        (byte) (((pcr & 1) << 7) | 0x7E), 0};
            }
            int room = 184 - (fields.length == 0 ? 0 : fields.length + 1);
            int payload = Math.min(room, pes.length - pos);
            int adaptation = 184 - payload;
            out.write(0x47);
            out.write((first ? 0x40 : 0) | (VIDEO_PID >> 8));
            out.write(VIDEO_PID & 0xFF);
            out.write((adaptation > 0 ? 0x30 : 0x10) | cc[VIDEO_PID]);
            cc[VIDEO_PID] = (cc[VIDEO_PID] + 1) & 0xF;
            if (adaptation > 0) {
                out.write(adaptation - 1);
                if (adaptation > 1) {
                    out.write(fields.length == 0 ? 0 : fields[0]);
                    for (int i = 1; i < fields.length; i++) {
                        out.write(fields[i]);
                    }
                    for (int i = Math.max(1, fields.length); i < adaptation - 1; i++) {
                        out.write(0xFF);
                    }
                }
            }
            out.write(pes, pos, payload);
            pos += payload;
            first = false;
        }
    }

    private static void writeSection(ByteArrayOutputStream out, int pid, int[] cc, byte[] section) {
        out.write(0x47);
        out.write(0x40 | (pid >> 8));
        out.write(pid & 0xFF);
        out.write(0x10 | cc[pid]);
        cc[pid] = (cc[pid] + 1) & 0xF;
        out.write(0);      // pointer_field
        out.write(section, 0, section.length);
        for (int i = section.length + 1; i < 184; i++) {
            out.write(0xFF);
        }
    }

    private static byte[] pat() {
        return withCrc(new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xE0 | (PMT_PID >> 8)), (byte) (PMT_PID & 0xFF)});
    }

    private static byte[] pmt() {
        return withCrc(new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                (byte) (0xE0 | (VIDEO_PID >> 8)), (byte) (VIDEO_PID & 0xFF), (byte) 0xF0, 0x00,
                0x1B, (byte) (0xE0 | (VIDEO_PID >> 8)), (byte) (VIDEO_PID & 0xFF), (byte) 0xF0, 0x00});
    }

    /** Appends the MPEG-2 CRC-32 of the section. */
    private static byte[] withCrc(byte[] section) {
        int crc = 0xFFFFFFFF;
        for (byte value : section) {
            crc ^= (value & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        byte[] out = new byte[section.length + 4];
        System.arraycopy(section, 0, out, 0, section.length);
        out[section.length] = (byte) (crc >>> 24);
        out[section.length + 1] = (byte) (crc >>> 16);
        out[section.length + 2] = (byte) (crc >>> 8);
        out[section.length + 3] = (byte) crc;
        return out;
    }
}
