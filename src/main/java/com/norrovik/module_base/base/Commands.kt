package com.norrovik.module_base.base

/**
 * 打印机蓝牙指令：报文头 0x11 0x10，总长度，指令类型，（数据），报文尾 0x10 0x12。
 * 0x01 配置无线网络、0x07 配置静态 IP 带数据，由页面自行组包。
 */
private fun command(type: Int): ByteArray = byteArrayOf(0x11, 0x10, 6, type.toByte(), 0x10, 0x12)

// 设置直连(AP)模式，回复 ap_ok
val COMMAND_AP_MODE = command(0x02)

// 查询打印机网络状态，回复 sta:<无线网络名>、ap 或 lost
val COMMAND_NET_STATE = command(0x03)

// 有线网络切换为 DHCP，回复 eth_ok 或 eth_timeout
val COMMAND_ETH_DHCP = command(0x06)

// 查询版本号，回复 b1:<版本号>
val COMMAND_x1000VERSION = command(0xB1)

// 查询 IP，回复 b2:<IP>
val COMMAND_x1000IP = command(0xB2)

// 查询 UD，回复 b3:<UD>
val COMMAND_x1000UD = command(0xB3)

// 查询 SN，回复 b4:<SN>
val COMMAND_x1000SN = command(0xB4)
