<?xml version="1.0" encoding="utf-8"?>
<update>
    <versionCode>2</versionCode>
    <apk>http://3g.update.example/QDReader.apk</apk>
    <description>新版本：修复了若干问题</description>
    <forceUpdate>0</forceUpdate>
    <TipVersionCode>2</TipVersionCode>
</update>
